/*
 * Posts and cancels the app's status-bar notifications through a lazily created singleton:
 * registration status, missed calls, chat messages and new joiners, commercial pop-ups, MAC
 * address results, voicemail, updates, NLP, password changes and Wi-Fi management. Building and
 * posting is handed to a NotificationUtilsInterface back end chosen once by SDK level
 * (NotificationUtilsL from Lollipop on, NotificationUtilsOrig before). getInstance creates that
 * back end alongside the singleton, so it must run before the static getNotificationManager. Each
 * kind of notification is posted under its own id constant, and the matching remove method cancels
 * that id. Most public methods return at once when the use_secure_poc_client resource flag is
 * true.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.settings.SettingsManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class NotificationUtils {

    /********************** Private Members ***************************************************************************/

    private static final int NOTIFICATION_XMPP_NEW_MESSAGE =       176;
    /**
     * The ids from 171 to 183 are all distinct. Giving two kinds the same value would let one
     * kind's post or cancel act on the other's notification.
     */
    private static final int NOTIFICATION_XMPP_NEW_JOINER =        177;
    private static final int NOTIFICATION_COMMERCIAL_POPUP = 		178;
    private static final int NOTIFICATION_MAC_ID =                 179;
    private static final int NOTIFICATION_NEW_VOICE_MAIL =         180;
    private static final int NOTIFICATION_UPDATE_AVAILABLE =       181;
    private static final int NOTIFICATION_NLP =                    182;
    private static final int NOTIFICATION_PASSWORD_CHANGE =        183;

    private static NotificationManager notificationManager;
    private static NotificationUtils instance = null;
    /**
     * Set only by getInterfaceInstance. The static getNotificationManager and every add overload
     * delegate to it, so it stays null until getInstance or getInterfaceInstance has run.
     */
    private static NotificationUtilsInterface interfaceInstance = null;

    /*********************** NOTIFICATION TYPES *****************************/
    private final static int NOTIFICATION_ID = 171;
    /**
     * Public so code outside this class can post the call notification under the id that
     * removeNotificationCall cancels.
     */
    public final static int NOTIFICATION_CALL = 172;
    private final static int NOTIFICATION_MISSEDCALL = 173;
    private final static int NOTIFICATION_INCOMING_MESSAGE =       174;
    private final static int NOTIFICATION_PUSH =                   175;

    /**
     * Extra key on the SplashActivity intent. Its value is a chat address (the message source or
     * title) or the XMPP_NEW_JOINER marker.
     */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String COMMERCIAL_POPUP = "COMMERCIAL_POPUP";
    /**
     * Stored under NOTIFICATION_MESSAGE by addNotificationXMPPNewJoiner, so the opened activity
     * can tell a joiner notification from a chat message.
     */
    public static final String XMPP_NEW_JOINER = "newJointer";

    static final String TAG = "NotificationUtils";

    private NotificationCompat.Builder mBuilder;
    private boolean firstTime = true;

    /********************** Singleton ***************************************************************************/

    private NotificationUtils() {}

    /**
     * Synchronized so concurrent first calls create one instance. It also forces the back end into
     * existence, because the instance methods use interfaceInstance without checking it.
     */
    public synchronized static NotificationUtils getInstance() {

        if (instance == null) {
            instance = new NotificationUtils();
            getInterfaceInstance();
        }
        return instance;
    }

    /**
     * The SDK check runs only on the first call; later calls return the same back end even if
     * called before getInstance.
     */
    public synchronized static NotificationUtilsInterface getInterfaceInstance() {

        if (interfaceInstance == null) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        		interfaceInstance = new NotificationUtilsL(); //NotificationManager v:5.0
        	else
        		interfaceInstance = new NotificationUtilsOrig(); //NotificationManager v:4.1
        }
        return interfaceInstance;
    }

    /********************** Public Interface ***************************************************************************/

    public static NotificationManager getNotificationManager() {

    	// Throws NullPointerException if neither getInstance nor getInterfaceInstance has been
    	// called yet.
    	return interfaceInstance.getNotificationManager();
    }
	
    /**
     * Shows the ongoing login status: the tap target depends on the call state, the body on
     * foreground state and network, and the icon on SIP ALG and registration.
     */
    public void setRegisterState(boolean isRegistered) {

      // Secure-client builds, and builds with app notifications disabled, show no status
      // notification at all.
      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      if (!PicoUtils.getStringBoolean(R.string.app_notification_enable)) {
          return;
      }

        Log.d(TAG, "login state=" + isRegistered);

        Context context = AndroidAdapter.getContext();
        Intent notify_intent = null;
        //during an active outgoing/connected call the notification opens the connected activity,
        //otherwise either the splash or Dialpad activity
        if ((MVPhoneCommands.isActiveCall() && !MVPhoneCommands.isIncomingCall() && !MVPhoneCommands.isCalling())) {
          notify_intent = new Intent(context,
            ConnectedActivity.class);
            Log.d(TAG, "the call state is " + MVPhoneCommands.isActiveCall());}
          else {
              if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS)
          notify_intent = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.DIALPAD, null);
              else
                  notify_intent = new Intent(context,
                          SplashActivity.class);
          }

        Log.d(TAG, "notify is: " + notify_intent);
        // Null while the app is in the background, so the notification then carries only the
        // title.
        String body = getAppNotificationState(context, isRegistered);

        int state = 0;
        // The SIP ALG check comes first, so such a network shows amber even when registered;
        // otherwise registered gives green and unregistered red.
        if (MVPhoneCommands.isSipAlgNetwork) {
            state = R.drawable.indicator_amber;
        } else if (isRegistered) {
            state = R.drawable.indicator_green;
        } else {
            state = R.drawable.indicator_red;
        }
        // Always posted under NOTIFICATION_ID, so each state change replaces the previous status
        // rather than stacking another one.
        addDefaultNotification(notify_intent, AndroidAdapter.getContext().getString(R.string.desktop_name), body,
                state, null, true, NOTIFICATION_ID);

    }
	
    public void removeRegisterState() {
    	
    	// Has no secure-client check and cancels the status id unconditionally.
    	getNotificationManager().cancel(NOTIFICATION_ID);
    }

    public Notification addDefaultNotification(Class<?> c, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return null;
      }
      // Passes -1 as the color, as the other short overloads do when the caller gives none.
      return addDefaultNotification(c, title, content, icon, ongoing, autocancel, notificationID, -1);
    }

    public Notification addDefaultNotification(Class<?> c, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID, int color) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return null;
      }
    	return interfaceInstance.addDefaultNotification(c, title, content, icon, ongoing, autocancel, notificationID, color);
    }    

    /**
     * No secure-client check here; the nine-argument overload it calls performs it.
     */
    public void addDefaultNotification(Intent intent, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID) {

      addDefaultNotification(intent, title, content, icon, ongoing, autocancel, notificationID, -1, null);
    }

    public void addDefaultNotification(Intent intent, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID, int color, Bitmap largeIcon) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
    	interfaceInstance.addDefaultNotification(intent, title, content, icon, ongoing, autocancel, notificationID, color, largeIcon);
    }

    public Notification addCustomNotification(Class<?> c, String title, String content, String ticker, int icon, Boolean ongoing, Boolean autocancel, int notificationID) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return null;
      }
    	return interfaceInstance.addCustomNotification(c, title, content, ticker, icon, ongoing, autocancel, notificationID);
    }

    /**
     * Shows one missed-call notification that summarises the current count, sets the launcher
     * badge and uses the caller's photo as the large icon.
     */
    public void addNotificationMissedCall(String targetDisplayName, String targetNumber) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      Log.d(TAG, "Add Missed Call notification=");

        Context context = AndroidAdapter.getContext();

        // when the app is closed, start through the splash screen on the recent calls tab
        boolean appClosed = LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED;

        // A closed app has no running task to resume, so the splash screen is started with the
        // recent-calls tab as its first screen. Otherwise LaunchRecentsActivity opens directly.
        Intent contactsIntent = new Intent(context, appClosed ? SplashActivity.class : LaunchRecentsActivity.class);
        if (appClosed)
        {
            contactsIntent.putExtra("first_activity_to_display", PicoStartTabFragment.TabItem.RECENT_CALLS);
            // Keeps this splash launch out of the recents list.
            contactsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

    	int stateIconID = R.drawable.icon_missed_call;
    	// Builds with use_missed_call_appicon show the green indicator instead of the missed-call
    	// glyph.
    	if (PicoUtils.getStringBoolean(R.string.use_missed_call_appicon))
    	{
    		stateIconID = R.drawable.indicator_green;
    	}

        // Read from CallsTable, so the caller must record the missed call before calling this for
        // the count to include it.
        int missedCalls = CallsTable.getInstance().getMissedCallsCount();

    	String msgTitle = context.getString(R.string.desktop_name);

        String msgBody = context.getString(R.string.app_notification_missed_call) + ": " + targetDisplayName;
    	
    	// With one missed call the body names the caller. With three it becomes "3 " followed by
    	// the plural missed-calls text, and the name is dropped. The title is the app name in both
    	// cases.
    	if (missedCalls > 1)
    	{
            msgTitle = context.getString(R.string.desktop_name);
            msgBody = String.valueOf(missedCalls) + " " + context.getString(R.string.app_notification_missed_calls);
    	}

        if (BaseToolbarActivity.checkIfRTLView()) {
            // In right-to-left layouts the body gets three leading spaces.
            msgBody = "   " + msgBody;
        }

        // Falls back to the default contact drawable when no photo is found for the number.
        Bitmap contactPhoto = PicoUtils.getContactImageBitmapFromPhoneNumber(targetNumber, R.drawable.default_contact_active_call);
        addDefaultNotification(contactsIntent,
    			msgTitle,
                msgBody,
    			stateIconID,
    			null,
    			null,
    			NOTIFICATION_MISSEDCALL, -1, contactPhoto);
        // The badge shows the same count as the body text.
        BadgeManager.setPackageBadge("PhoneIntentActivity", missedCalls);
    }

    public void removeNotificationMissedCall() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        Log.d("aaa", "removeNotificationMissedCall");
        // remove badge count of missed calls
        BadgeManager.resetPackageBadge("PhoneIntentActivity");
        getNotificationManager().cancel(NOTIFICATION_MISSEDCALL);
    }

    public void removeNotificationCall() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        // While a call is active the call notification is kept, so ending the UI early does not
        // hide the ongoing call.
        if (!MVPhoneCommands.isActiveCall())
        {
            getNotificationManager().cancel(NOTIFICATION_CALL);
        }
    }

    public void removeNotificationIncomingMessage() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        getNotificationManager().cancel(NOTIFICATION_INCOMING_MESSAGE);
    }

    /**
     * Returns null in the background. Otherwise it returns the unregistered text, replaced for a
     * registered device by registered text plus network details.
     */
    private String getAppNotificationState(Context ctx, boolean isRegistered)
    {
        String appNotificationState = null;

        if (!AppLifecycleTracker.foreground) { // background
            return null;
        } else
        {
            appNotificationState = ctx.getString(R.string.app_notification_body_unregistered);
        }

        if (!isRegistered)
        {
            return appNotificationState;
        }

        // Only Wi-Fi and mobile networks add details; for any other type the unregistered text set
        // above is returned even though registered.
        switch (ConnectionManager.getNetworkType())
        {
            case WIFI_NETWORK :
                // Wi-Fi example: registered text, a space, the SSID label, ": " and the current
                // network name.
                appNotificationState = ctx.getString(R.string.app_notification_body_registered) + " " + ctx.getString(R.string.app_notification_body_ssid) + ": "+ NetworkUtils.returnNetworkName(ctx);
                break;
            case MOBILE_NETWORK :

                // Low-quality mobile data gets the 2G label, anything else the 3G label; both end
                // with the carrier network name.
                boolean is3GorLess = MVPhoneDataStateListener.is3gLowQuality();

                if (is3GorLess)
                {
                    appNotificationState = ctx.getString(R.string.app_notification_body_registered) + " " + ctx.getString(R.string.app_notification_body_2g) + ": " + NetworkUtils.returnNetworkName(ctx, false);
                } else
                {
                    appNotificationState = ctx.getString(R.string.app_notification_body_registered) + " " + ctx.getString(R.string.app_notification_body_3g) + ": " +  NetworkUtils.returnNetworkName(ctx, false);
                }

                break;
            default:
                break;
        }

        return appNotificationState;
    }

    public void addNotificationXMPPNewMessage(String msgTitle, String msgBody) {

    	addNotificationXMPPNewMessage(msgTitle, msgBody, null);
    }

    /**
     * Shows one chat notification whose title is the sender's roster name. It is gated by UI and
     * chat-notification settings, per-contact mute and the xmpp_enable flag, and it plays the
     * notification sound.
     */
    public void addNotificationXMPPNewMessage(String msgTitle, String msgBody, String messageSource) {

        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
          return;
        }

        Log.d(TAG, "Notification triggered");

        // The local JID is refreshed from preferences before the roster lookup, which depends on
        // it.
        XMPPAdapter.getInstance().setLocalJid(Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME),
                                              Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));

        XMPPContact grp = null;
        String from = null;
        // A failed lookup is logged and leaves both the contact and the sender name null, so the
        // notification can still be posted with a null title.
        try
        {
        	grp = XMPPAdapter.getInstance().getContactRoster().getContact(msgTitle);
        	from = XMPPAdapter.getInstance().getNameFromJid(msgTitle);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        // The roster display name, when known, replaces the name derived from the JID.
        if (grp != null)
        {
        	from = grp.getName();
        }


        if (XMPPAdapter.isUIEnabled() && Prefs.getChatNotifications() == true) {

        	// Mute is checked only for contacts in the roster. A contact whose muteUntil is still
        	// in the future, or equal to the current time, produces no notification.
        	if (PicoUtils.getStringBoolean(R.string.xmpp_mute_enabled) && grp!=null) {
        		long cur = System.currentTimeMillis();
        		if (!(cur > grp.muteUntil)) return;
        	}
        	Context context = AndroidAdapter.getContext();

            // The flag must equal the string "1" exactly; any other value disables chat
            // notifications.
            if (!context.getString(R.string.xmpp_enable).equals("1"))
            	return;

            int stateIconID = R.drawable.pico_small_logo_green;
            if (PicoUtils.getStringBoolean(R.string.use_message_appicon))
            {
            	stateIconID = R.drawable.indicator_green;
            }

            Intent groupChatActivityIntent = new Intent(context,
                  SplashActivity.class);

            // With an explicit source, the extra is set only for a source known to the roster, so
            // an unknown source opens the splash screen without a target chat.
            if (messageSource != null) {

            	if (XMPPAdapter.getInstance().getContactRoster().getContact(messageSource) != null) {
            		groupChatActivityIntent.putExtra(NOTIFICATION_MESSAGE, messageSource);
            	}

				// The request code is 176 plus the weighted sum of the source, so different chats
				// get different PendingIntents. FLAG_CANCEL_CURRENT replaces an existing one with
				// the same code and intent.
				PendingIntent.getActivity(
						context,
						NOTIFICATION_XMPP_NEW_MESSAGE + getValue(messageSource),
						groupChatActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
            
				groupChatActivityIntent.putExtra(NOTIFICATION_MESSAGE, msgTitle);

				PendingIntent.getActivity(
						context,
						NOTIFICATION_XMPP_NEW_MESSAGE + getValue(msgTitle),
						groupChatActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }


            // Every chat shares NOTIFICATION_XMPP_NEW_MESSAGE, so a new message from any chat
            // replaces the previous chat notification.
            addDefaultNotification(groupChatActivityIntent,
            			from,
            			msgBody,
            			stateIconID,
            			null,
            			null,
                                     NOTIFICATION_XMPP_NEW_MESSAGE, -1, PicoUtils.getContactImageBitmapFromJID(msgTitle, R.drawable.img_group_picture));

            PicoUtils.playNitificationSound();

        } // if (XMPPAdapter.isUIEnabled())
    }
    
  // position-weighted sum of the characters, used to derive a request code
  private int getValue(String target) {
    // Example: "ab" gives 97×1 + 98×2 = 293, and null or empty gives 0. Very long strings can
    // overflow and wrap the int sum.
    int result = 0;
    int index = 1;
    if (target != null) {
      for (char character : target.toCharArray()) {
        result += character * index;
        index++;
      }
    }  
    return result;
  }
	    
    /**
     * Announces a new joiner under its own id and plays the sound, without the UI, chat-preference
     * or mute checks used for messages.
     */
    public void addNotificationXMPPNewJoiner(String body) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

 		Context context = AndroidAdapter.getContext();

        if (!context.getString(R.string.xmpp_enable).equals("1"))
        	return;
        
        int stateIconID = R.drawable.pico_small_logo_green;

        Intent groupChatActivityIntent = new Intent(context,
              SplashActivity.class);

		groupChatActivityIntent.putExtra(NOTIFICATION_MESSAGE, XMPP_NEW_JOINER);

        // The seven-argument Intent overload adds no large icon and uses color -1.
        addDefaultNotification(groupChatActivityIntent,
        		AndroidAdapter.getContext().getString(R.string.desktop_name),
        		body,
        		stateIconID,
        		null,
        		null,
        		NOTIFICATION_XMPP_NEW_JOINER);

        PicoUtils.playNitificationSound();
    }

    public void removeNotificationXMPP() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        // Because all chats share one id, this clears whichever chat notification was posted last.
        getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_MESSAGE);
    }

    public void removeNotificationXMPPNewJoiner() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_JOINER);
    }

    public void removeNotificationPush() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      getNotificationManager().cancel(NOTIFICATION_PUSH);
    }


    /**
     * Posts the message's title and text with a tap that broadcasts to CommercialMessageReceiver.
     */
    public void addNotificationCommercialPopup(CommercialMessageObject commercialMessage) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
    	Context context = AndroidAdapter.getContext();
    	int notificationIcon = R.drawable.push_message_notification_icon;
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every pop-up
    	// and refreshes its extras.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CommercialMessageReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	// The manager makes the channel the app's other notifications use, which Android 8 and
    	// later require.
    	NotificationManager notificationManager = getNotificationManager();
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtilsL.CHANNEL_ID)
        .setContentTitle(commercialMessage.getTitle())
            .setContentText(commercialMessage.getMsg())
            .setSmallIcon(notificationIcon)
            .setContentIntent(pendingIntent);
    	// This posts directly, skipping the shared builder path.
    	notificationManager.notify(NOTIFICATION_COMMERCIAL_POPUP, builder.build());
    }
    
    public void removeNotificationCommercialPopup() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
    	getNotificationManager().cancel(NOTIFICATION_COMMERCIAL_POPUP);
    }
    
    public void removeNotificationMac() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
        getNotificationManager().cancel(NOTIFICATION_MAC_ID);
    }

    /**
     * Reports the MAC address outcome with the info icon; success and failure differ only in their
     * three strings.
     */
    public void showMacNotification(boolean success) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      String msgSubtext = null;
      String msgBody    = null;
      String msgTicker  = null;
      int stateIconID = R.drawable.indicator_red;
      
      if (success) {
        stateIconID = R.drawable.info_icon;
        msgSubtext = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_sucess);
        msgBody = AndroidAdapter.getContext().getString(R.string.mac_address_notification_success);
        msgTicker = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_success);
      } else {
          stateIconID = R.drawable.info_icon;
          msgSubtext = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_fail);
          msgBody = AndroidAdapter.getContext().getString(R.string.mac_address_notification_fail);
          msgTicker = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_fail);
      }

      // The null is cast to pick the Intent overload, so the notification has no tap action. The
      // body string goes in the title slot and the subtext in the content slot.
      addDefaultNotification(
              (Intent)null,
              msgBody,
              msgSubtext,
              stateIconID,
              null,
              null,
              NOTIFICATION_MAC_ID);
    }
    
    public void removeNotificationNewVoicemail() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
        getNotificationManager().cancel(NOTIFICATION_NEW_VOICE_MAIL);
    }
    
    /**
     * Shows or clears the voicemail notification; tapping it starts CallingActivity with the
     * voicemail number to dial it.
     */
    public void showNotificationNewVoicemail(boolean showNotification, long msgCount) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      // A false flag is treated as no new voicemail, and any existing notification is cancelled.
      if (!showNotification) {
          Log.d(TAG, "No notification is shown message count < 0");
          removeNotificationNewVoicemail();
          return;
      }

      Context context = AndroidAdapter.getContext();

      int notificationIcon = R.drawable.ic_stat_communication_voicemail;

      Intent intent = new Intent(context, CallingActivity.class);
      // The CMS-provided number takes precedence; the resource number is used only when that
      // attribute is null.
      String voiceMailNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);

      if (voiceMailNumber == null) {
          voiceMailNumber = AndroidAdapter.getContext().getString(R.string.voice_mail_number);
      }
      intent.putExtra("phone_number", voiceMailNumber);

      String notificationTitle = AndroidAdapter.getContext().getString(R.string.new_voicemail_title);
      String notificationMessage1 = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg1);
      String notificationMessage;

      // One message gives msg1 + " 1 " + msg2, five give msg1 + " 5 " + msg3, and zero or a
      // negative count gives the no-count text followed by the number.
      if (msgCount > 0)
      {
          if (msgCount == 1)
          {
              String notificationMessage2 = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg2);
              notificationMessage = notificationMessage1 + " " + msgCount + " " + notificationMessage2;
          } else
          {
              String notificationMessage2 = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg3);
              notificationMessage = notificationMessage1 + " " + msgCount + " " + notificationMessage2;
          }

      } else
      {
          notificationMessage = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg_no_count) + " " + voiceMailNumber;
      }

      addDefaultNotification(
              intent,
              notificationTitle,
              notificationMessage,
              notificationIcon,
              null,
              null,
              NOTIFICATION_NEW_VOICE_MAIL);

      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    // ** update notification **
    public void addNotificationUpdate(String version, String update_url) {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      Log.d(TAG, "update notification for versino: " + version + " and link:" +update_url);
      // Tapping opens update_url in whatever app handles ACTION_VIEW for it; the version is only
      // logged.
      Context context = AndroidAdapter.getContext();

    	Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
    	// The request code is the notification id, and flags 0 reuse any existing matching
    	// PendingIntent.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 
				NOTIFICATION_UPDATE_AVAILABLE, notificationIntent, 0);
    	int stateIconID = R.drawable.ic_action_get_app;

            addDefaultNotification(notificationIntent, context.getString(R.string.notification_update_title),
            		context.getString(R.string.notification_update_msg), stateIconID, null, true, NOTIFICATION_UPDATE_AVAILABLE);
    }
    
    /**
     * Static hook notified each time the NLP notification is posted; it stays null unless some
     * caller assigns it.
     */
    public static SettingsManager.NlpCallback nlpCallback;
    // ** NLP ON **
    public void addNotificationNlp() {


      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }


      // Opens the settings tab, like the password-change and Wi-Fi notifications.
      String message = AndroidAdapter.getContext().getString(R.string.nlp_title_notification);
      int stateIconID = R.drawable.pico_small_logo_green;
      addDefaultNotification(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null), 
      		AndroidAdapter.getContext().getString(R.string.desktop_name),message, 
      					stateIconID, null, null, NOTIFICATION_NLP);
      // The callback runs after the post, so it can rely on the notification already being shown.
      if (nlpCallback!=null)
    	  nlpCallback.onchange();

    }
    
    public void removeNotificationNlp() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

        getNotificationManager().cancel(NOTIFICATION_NLP);
    }
    
    public void addNotificationPasswordChange() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }

      String message = AndroidAdapter.getContext().getString(R.string.password_changed_title_notification);
      int stateIconID = R.drawable.pico_small_logo_green;
      addDefaultNotification(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null), 
      		AndroidAdapter.getContext().getString(R.string.desktop_name),message, 
      					stateIconID, null, null, NOTIFICATION_PASSWORD_CHANGE);

    }
    
    public void removeNotificationPasswordChange() {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
        getNotificationManager().cancel(NOTIFICATION_PASSWORD_CHANGE);
    }

    /**
     * The caller's id serves as both the notification id and the request code. Using a fixed
     * constant such as 171 here would overwrite that kind's notification.
     */
    public void addWifiManagementNotification(String title, String content, int id)
    {

      if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
        return;
      }
        Context context = AndroidAdapter.getContext();

        int stateIconID = R.drawable.pico_small_logo_green;
        Intent wifiManagementIntent = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS,null);
        PendingIntent pending = PendingIntent.getActivity(context, id,
                wifiManagementIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        addDefaultNotification(wifiManagementIntent,title, content,
                stateIconID, null, null, id);
    }
    /**
     * Has no secure-client check and cancels every notification of this app, the login status
     * included.
     */
    public void clearAll() {
    	getNotificationManager().cancelAll();
    }
 }
