/*
 * Static helpers used by the app's screens and services for calling, messaging, dialogs, images,
 * text fitting and configuration lookups. Most methods read shared state from LoginManager's login
 * result, CmsAttributeWrapper, string resources and Prefs/Prefs2 rather than taking it as
 * arguments, so their results change after login. startCalling is the main outgoing-call path: it
 * cleans the number, runs policy, transfer, session and registration checks in a fixed order, then
 * opens the calling screen or falls back to a GSM dial. dialGsmNumber suspends OutCallReceiver
 * interception for three seconds and then logs the call through addOutgoingCallToDB, which uses
 * the PhApp.addCurrentCallToDB one-shot flag. Text, image and stream helpers run on their own,
 * except that fitTextView keeps its pending layout listener in the TextView's tag.
 */
package com.oblezo.android.pico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.RestartAlarm;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
@SuppressLint("NewApi")
public abstract class PicoUtils {

    private static final String TAG = "PicoUtils";

    /**
     * Size of the read buffer that copy allocates for each stream transfer.
     */
    private static final int IO_BUFFER_SIZE = 4096;

    public static boolean homePressed = true;

    /**
     * Placeholder tokens for help pages and dialog texts; replaceKeyPhrasesWithAppInfo swaps
     * VERSION_SIGN, APP_NAME_SIGN, CLIENT_URL_SIGN, PROVIDER_SIGN and VENDOR_SIGN for values from
     * resources, the package version and the login result.
     */
    public static final String VERSION_SIGN = "${V}";
    public static final String APP_NAME_SIGN = "${APP_NAME}";
    public static final String CLIENT_URL_SIGN = "${CLIENT_URL}";
    public static final String PROVIDER_SIGN = "${P}";
    public static final String SIP_NUM_SIGN = "${SIP_NUM}";
    public static final String VENDOR_SIGN = "${VENDOR}";

    /**
     * Product flavour chosen from the vendor string resource by getPicoTypeByVendorName; the
     * standard type is the fallback.
     */
    public enum PicoType {
        PICO_STANDARD_TYPE, PICO_CSL_TYPE, PICO_BEZEQ_TYPE
    }

    /**
     * Looks up a help or about page whose type name equals the given type and returns it as HTML
     * with placeholders filled in. Returns null when there is no login result or UI info, or when
     * the chosen content is the literal text "null"; when no page matches, an empty Spanned is
     * returned.
     */
    public static Spanned getHelpAbout(final String type) {
        String about = "";

        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        if (clrw != null) {
            BUiInfoUpdate uiInfoUpdate = clrw.getUiu();

            if (uiInfoUpdate != null) {
                List<ContentPageUpdate> contentPages = uiInfoUpdate.getCp();

                // Each page's content is decoded, and a later match overwrites an earlier one, so
                // the last page of the requested type wins.
                for (int index = 0; index < contentPages.size(); index++) {
                    String content = null;
                    String contentType = null;

                    // Pages can arrive either as raw maps or as typed ContentPageUpdate objects,
                    // so both shapes are read here; in a map the type is itself a map whose "name"
                    // entry holds the type name.
                    if (contentPages.toArray()[index] instanceof HashMap<?, ?>) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> item = (HashMap<String, Object>) contentPages.toArray()[index];

                        content = (String) item.get("content");
                        contentType = (String) ((HashMap<?, ?>) item.get("type")).get("name");
                    } else {
                        ContentPageUpdate page = contentPages.get(index);

                        content = page.getContent();
                        contentType = page.getType().name();
                    }

                    byte[] decodedBytes;
                    try {
                        // Content is Base64 text holding UTF-8 bytes; if decoding throws an
                        // IOException, content keeps its encoded form and is still compared below.
                        decodedBytes = Base64Utility.decode(content.getBytes());
                        content = new String(decodedBytes, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, "Oops", e);
                    }

                    if (type.equals(contentType))
                        about = content;
                }

                if (!about.equals("null")) {
                    Context context = AndroidAdapter.getContext();
                    // Placeholders are replaced before the HTML is parsed, so tokens inside markup
                    // are filled in too.
                    return Html.fromHtml(replaceKeyPhrasesWithAppInfo(about));
                }
            }
        }

        return null;
    }

    /**
     * Use the configuration interface in order to determine by which transport
     * should an SMS be sent
     */
    public static boolean doSendSms(String number, String sms) {

        // An empty or null number fails at once, before any transport is chosen.
        if (number == null || number.equals(""))
            return false;

        boolean ret = false;
        try {
            // SMS is allowed in stand-alone mode, or when the login config exists and has the SMS
            // feature enabled; otherwise the method only logs and returns false.
            if (isStandAlone() || (LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null
                    && LoginManager.getClrw().getCc().isEsms())) {

                // Stand-alone mode always uses SIP MESSAGE; otherwise the configured SMS transport
                // decides between the web service and SIP.
                DistributionEnums.FeatureTransportTypes transportType = isStandAlone()
                        ? DistributionEnums.FeatureTransportTypes.SIP : LoginManager.getClrw().getCc().getSmst();

                if (transportType == DistributionEnums.FeatureTransportTypes.WEBSERVICES) {
                    com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper status = CmsWrapper.sendSms(number, sms);
                    if (status != null) {
                        Log.d(TAG, "Sent an SMS OK: with WS API");
                        ret = true;
                    } else {
                        Log.e(TAG, "Could not send the SMS!: with WS API");
                    }
                } else if (transportType == DistributionEnums.FeatureTransportTypes.SIP) {
                    // The SIP path sends the text as a plain-text message body using the
                    // platform's default charset for getBytes.
                    boolean status = MVPhoneCommands.sendMessage(number, sms.getBytes(), "text/plain");
                    if (status) {
                        Log.d(TAG, "Sent an SMS OK: with SIP Message");
                        ret = true;
                    } else {
                        Log.e(TAG, "Could not send the SMS!: with SIP Message");
                    }
                } else {
                    Log.e(TAG, "Could not send the SMS!: send sms type is not recognized");
                }
            } else {
                Log.e(TAG, "Could not send the SMS!: send sms type is not recognized");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in sendSms API", e);
        }
        return ret;
    }

    /**
     * Does triggerCallback call via cms with number
     *
     * @return true if succeeded
     */
    public static boolean doCallBackCall(String number) {

        // Callback requests need a non-empty number; the web-service call counts as a success
        // whenever it returns a non-null result.
        if (number == null || number.equals(""))
            return false;

        boolean ret = false;
        try {
            com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper cbrq = CmsWrapper.triggerCallback(number);
            if (cbrq != null) {
                Log.d(TAG, "Sent a callback request OK");
                ret = true;
            } else {
                Log.e(TAG, "Could not send the callback request!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in triggerCallback WS API", e);
        }
        return ret;
    }

    /**
     * Returns true only if the SIP user name, user id and password fields all have the given
     * visibility; with no SIP params it returns true. The proxy fields are not checked here,
     * unlike checkAtLeastOneVisibilityIs.
     */
    public static boolean checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus status) {

        boolean ret = true;
        SipParams sipParams = LoginManager.getSipParams();
        if (sipParams == null)
            return ret;

        if (sipParams.getSipUserNameVisibility() != status)
            return false;

        if (sipParams.getSipUserIdVisibility() != status)
            return false;

        if (sipParams.getSipUserPasswordVisibility() != status)
            return false;

        return ret;
    }

    /**
     * Returns true if any of seven SIP fields, the three user fields plus proxy domain, IP,
     * transport and port, has the given visibility; with no SIP params it returns false.
     */
    public static boolean checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus status) {

        boolean ret = false;
        SipParams sipParams = LoginManager.getSipParams();
        if (sipParams == null)
            return ret;

        if (sipParams.getSipUserNameVisibility() == status)
            return true;

        if (sipParams.getSipUserIdVisibility() == status)
            return true;

        if (sipParams.getSipUserPasswordVisibility() == status)
            return true;

        if (sipParams.getSipProxyDomainVisibility() == status)
            return true;
        if (sipParams.getSipProxyIpVisibility() == status)
            return true;
        if (sipParams.getSipProxyTransportVisibility() == status)
            return true;
        if (sipParams.getSipProxyPortVisibility() == status)
            return true;

        return ret;
    }

    /**
     * Compares the vendor string resource with the constants declared below; two of the vendor
     * names both map to the same flavour, and any other value gives the standard type.
     */
    public static PicoType getPicoTypeByVendorName() {
        PicoType type = PicoType.PICO_STANDARD_TYPE;
        String vendorName = AndroidAdapter.getContext().getString(R.string.vendor);
        if (vendorName.equals(CSL_VENDOR_NAME)) {
            type = PicoType.PICO_CSL_TYPE;
        } else if (vendorName.equals(BEZEQ_VENDOR_NAME) || vendorName.equals(BIZPHONE_VENDOR_NAME)) {
            type = PicoType.PICO_BEZEQ_TYPE;
        }
        return type;
    }

    /**
     * Compile-time constant strings, so their position after the method that reads them does not
     * matter.
     */
    private final static String CSL_VENDOR_NAME = "CSL";
    private final static String BEZEQ_VENDOR_NAME = "Bezeq";
    private final static String BIZPHONE_VENDOR_NAME = "Bizphone";

    public static void displayToastWithSipStatusCode(SipResponse response) {

        // Toasts appear only when the CMS SIP-errors attribute is exactly the text "true" and a
        // response was passed.
        boolean sipErrors = "true".equals(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_ERRORS));
        if (sipErrors && response != null) {
            Context context = AndroidAdapter.getContext();
            // Status codes not listed below keep the generic call-rejected message and only log
            // the reason phrase.
            int msgId = R.string.call_rejected;
            switch (response.getStatusCode()) {
                case 400:
                    msgId = R.string.call_error_400;
                    Log.d(TAG, "BAD REQUEST");
                    break;
                case 402:
                    msgId = R.string.call_error_402;
                    Log.d(TAG, "PAYMENT REQUIRED");
                    break;
                case 403:
                    msgId = R.string.call_error_403;
                    Log.d(TAG, "FORBIDDEN");
                    break;
                case 404:
                    msgId = R.string.call_error_404;
                    Log.d(TAG, "Not found");
                    break;
                case 407:
                    msgId = R.string.call_error_407;
                    Log.d(TAG, "PROXY AUTHENTICATION REQUIRED");
                    break;
                case 408:
                    msgId = R.string.call_error_408;
                    Log.d(TAG, "REQUEST TIMEOUT");
                    break;
                case 480:
                    msgId = R.string.call_error_480;
                    Log.d(TAG, "TEMP NOT AVAILABLE");
                    break;
                case 401:
                    msgId = R.string.call_error_401;
                    Log.d(TAG, "UNAUTHORIZED");
                    break;
                case 486:
                    msgId = R.string.call_error_486;
                    Log.d(TAG, "remote side is busy");
                    break;
                default:
                    Log.d(TAG, "sip terminate reason :" + response.getReasonPhrase());
                    break;
            }
            GUIUtils.createToast(context, context.getResources().getString(msgId));
        }

    }

    public static boolean isStandAlone() {
        // Stand-alone mode is switched on by the resource value "1" (see getStringBoolean).
        return getStringBoolean(R.string.stand_alone_enable);
    }

    /**
     * Maps the app's transport enum to the SIP stack's transport; TCP and TLS map one to one and
     * every other value falls back to UDP.
     */
    public static Transport getTransportType(TransportType transportType) {
        Transport ret = null;
        switch (transportType) {
            case TCP:
                ret = Transport.TCP;
                break;
            case TLS:
                ret = Transport.TLS;
                break;
            case UDP:
                ret = Transport.UDP;
                break;
            default:
                ret = Transport.UDP;
                break;
        }
        return ret;
    }

    /**
     * Removes dashes, parentheses and spaces, but keeps a leading plus; for example "(03)
     * 555-1234" becomes "035551234".
     */
    public static String cleanPhoneNumber(String phoneNumber) {
        String[] chars = {"-", ")", "(", " "};

        for (String c : chars) {
            phoneNumber = phoneNumber.replace(c, "");
        }
        return phoneNumber;
    }

    public static String replaceKeyPhrasesWithAppInfo(String source) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) AndroidAdapter.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        // The provider name comes from the login result; if any part of that chain is missing, the
        // exception is swallowed and an empty string is used.
        String providerName = "";
        String provider = "";
        try {
            provider = LoginManager.getClrw().getAcc().getSpn();
        } catch (Exception e) {
        }

        providerName = provider == null ? "" : provider;

        // Tokens are replaced wherever they appear, each one everywhere it occurs; a token with no
        // replacement listed here stays in the text.
        String ret = source
                .replace(VENDOR_SIGN, AndroidAdapter.getContext().getString(R.string.vendor))
                .replace(APP_NAME_SIGN, AndroidAdapter.getContext().getString(R.string.app_name))
                .replace(CLIENT_URL_SIGN, AndroidAdapter.getContext().getString(R.string.client_official_site))
                .replace(VERSION_SIGN, DeviceUtils.getVersionName(AndroidAdapter.getContext())).replace(PROVIDER_SIGN, providerName);
        return ret;
    }

    /**
     * Convenience overload with OK and Cancel labels and no negative button.
     */
    public static Dialog createAlertDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener) {
        return createAlertDialog(context, title, message, positiveListener, context.getString(R.string.ok_button), neutralListener,
                context.getString(R.string.cancel_button));
    }

    public static Dialog createAlertDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener positiveListener, String positiveButtonText,
                                           DialogInterface.OnClickListener neutralListener, String neutralText) {
        // Passes -1 as the icon, which the full overload reads as "no icon".
        return createAlertDialog(context, title, message, positiveListener, positiveButtonText, null, null, neutralListener, neutralText, -1);
    }

    /**
     * Builds, shows and returns the dialog in one call, so callers get a dialog that is already
     * visible. A button is added only when its listener is non-null; a null label falls back to OK
     * for the positive button and Cancel for the others.
     */
    public static Dialog createAlertDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener positiveListener, String positiveText,
                                           DialogInterface.OnClickListener neutralListener, String neutralText,
                                           DialogInterface.OnClickListener negativeListener, String negativeText, int icon) {
        AlertDialog.Builder altDialogBuilder = new AlertDialog.Builder(context);
        // Title and message both pass through placeholder replacement; the title is skipped when
        // null.
        if (title != null)
            altDialogBuilder.setTitle(replaceKeyPhrasesWithAppInfo(title));
        altDialogBuilder.setMessage(replaceKeyPhrasesWithAppInfo(message));

        if (icon != -1) {
            altDialogBuilder.setIcon(icon);
        }
        if (positiveListener != null) {

            altDialogBuilder.setPositiveButton(positiveText != null ? positiveText :
                            AndroidAdapter.getContext().getString(R.string.ok_button),
                    positiveListener);
        }
        if (neutralListener != null) {

            altDialogBuilder.setNeutralButton(neutralText != null ? neutralText :
                    AndroidAdapter.getContext().getString(R.string.cancel_button), neutralListener);
        }
        if (negativeListener != null) {

            altDialogBuilder.setNegativeButton(negativeText != null ? negativeText :
                    AndroidAdapter.getContext().getString(R.string.cancel_button), negativeListener);
        }
        Dialog diag = altDialogBuilder.create();
        diag.show();

        return diag;
    }

    /**
     * Removes at most one quote at each end; for example "\"abc\"" becomes "abc", and a lone "\""
     * becomes the empty string after the first step.
     */
    public static String stripLeadingAndTrailingQuotes(String str) {
        if (str.startsWith("\"")) {
            str = str.substring(1, str.length());
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Store details link built from this app's package name.
     */
    public static String getAppMarketURL() {
        return "https://market.android.com/details?id=" + AndroidAdapter.getContext().getPackageName();
    }

    public static void restartApplication() {
        restartApplication(false);
    }

    public static void restartApplication(boolean afterPushCall) {
        // The afterPushCall flag is passed on; silent mode is always off through this overload.
        restartApplication(afterPushCall, false);

    }

    /**
     * Flags are written before the process is killed so that the next start can read them and know
     * it is a restart, whether it follows a push call and whether to log in silently.
     */
    public static void restartApplication(boolean afterPushCall, boolean silentMode) {
        Log.d(TAG, "Restarting the Application");
        // The foreground call service is stopped first and given 100 ms before the rest of the
        // shutdown; an interrupt only shortens the wait.
        CallForegroundService.stopService(AndroidAdapter.getContext());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        Prefs.setAfterPushCall(afterPushCall);
        Prefs.setRestartMode(true);
        Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, silentMode);
        Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, silentMode);
        NotificationUtils.getInstance().clearAll();
        // The restart alarm is set before the process kills itself; nothing after killProcess
        // runs.
        RestartAlarm.setAlarm();
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Parses an integer string resource; a value that is not a number gives 0 and a logged warning
     * instead of an exception.
     */
    public static int getStringInteger(int rid) {
        int ret = 0;
        try {
            ret = Integer.parseInt(AndroidAdapter.getContext().getString(rid));
        } catch (Exception e) {
            Log.w(TAG, "oops " + e);
        }
        return ret;

    }

    /**
     * Only the exact resource text "1" counts as true; "true", "0", empty or a missing resource
     * all give false.
     */
    public static boolean getStringBoolean(int rid) {
        boolean ret = false;

        try {
            ret = "1".equals(AndroidAdapter.getContext().getString(rid));
        } catch (Exception e) {
            Log.w(TAG, "oops " + e);
        }

        return ret;
    }

    /**
     * Uses the synced contact's stored photo for the JID when there is one, otherwise the cropped
     * default drawable.
     */
    public static Bitmap getContactImageBitmapFromJID(final String jid, final int defaultImageId) {

        Bitmap ret;
        SyncContactsTable syncContactsTable = SyncContactsTable.getInstance();
        SyncContact contact = syncContactsTable.getContactByJid(jid);
        byte[] contactImage = null;
        if (contact != null) {
            contactImage = contact.getPhoto();
        }

        if (contactImage != null) {
            ret = getResizeableBitmapFromBlob(contactImage);
        } else {
            ret = GUIUtils.getCroppedBitmap(BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), defaultImageId));
        }

        return ret;
    }

    public static Bitmap getContactImageBitmapFromPhoneNumber(final String phoneNumber, final int defaultImageId) {

        Bitmap ret;
        // The number is converted to E.164 before the lookup, so differently formatted forms of
        // one number find the same contact.
        SyncContact contact = AddressBookUtils.getContactsByPhoneNumber(AddressBookUtils.ParseNumberToE164(phoneNumber));

        if (contact != null) {
            byte[] contactImage = contact.getPhoto();
            if (contactImage != null) {
                ret = getResizeableBitmapFromBlob(contactImage);
            } else {
                ret = getDefaultImage(defaultImageId);
            }
        } else {
            ret = getDefaultImage(defaultImageId);
        }

        return ret;
    }

    /**
     * Decodes the drawable resource and passes it to GUIUtils for cropping, the same way as the
     * JID fallback above.
     */
    private static Bitmap getDefaultImage(int defaultImageId) {
        return GUIUtils.getCroppedBitmap(BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), defaultImageId));
    }

    /**
     * Keeps the aspect ratio while setting the width to max; for example, 400x200 with max 100
     * gives ratio 2, so the result is 100x50.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int max) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float ratioW = w / (float) h;
        float newRatioW = 0;
        float newRatioH = 0;
        if (ratioW > newRatioW) {
            newRatioW = max;
            newRatioH = newRatioW / ratioW;
        } else {
            newRatioH = max;
            newRatioW = ratioW * newRatioH;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) newRatioW, (int) newRatioH, true);
    }

    /**
     * Renders any drawable into a new ARGB bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap exactly, including
        // the 1x1 case.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Default contact-photo size is 200 by 200 pixels.
     */
    public static Bitmap getResizeableBitmapFromBlob(final byte[] contactImage) {
        return getResizeableBitmapFromBlob(contactImage, 200);
    }

    /**
     * Decodes the image bytes, crops them through GUIUtils and scales to exactly size by size,
     * whatever the cropped aspect ratio.
     */
    public static Bitmap getResizeableBitmapFromBlob(final byte[] contactImage, int size) {
        Bitmap tmp = BitmapFactory.decodeByteArray(contactImage, 0, contactImage.length);
        BitmapDrawable bd = new BitmapDrawable(tmp);
        tmp = GUIUtils.getCroppedDrawable(bd);
        return Bitmap.createScaledBitmap(tmp, size, size, true);
    }

    /**
     * Builds an in-memory contact with one phone number, for callers that need a SyncContact for a
     * number with no stored contact; nothing is saved.
     */
    public static SyncContact getDummyNativeContact(String name, String number) {
        SyncContact dummyContact = new SyncContact();
        dummyContact.displayName = name;
        SyncPhonesTable.SyncPhone phone = new SyncPhonesTable.SyncPhone();
        phone.setNumber(number);
        dummyContact.getPhones().add(phone);
        return dummyContact;
    }

    /**
     * Unlike getStringInteger, a value that is not a number here throws NumberFormatException.
     */
    public static int getMaxNrOfSipSessions() {
        return Integer.parseInt(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions));
    }

    /**
     * Time of the last played notification sound; it starts at 0, so the first call always plays.
     */
    private static long lastNotificationTime;

    /**
     * Plays at most one sound every five seconds, so a burst of messages gives a single sound.
     */
    public static void playNitificationSound() {
        long time = System.currentTimeMillis();
        if (time - lastNotificationTime > 5000L) {
            lastNotificationTime = time;
            String uriPath = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
            // Uses the user-chosen message sound if one is stored, otherwise the system default
            // notification sound.
            Uri nUri = uriPath == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uriPath);
            Ringtone r = RingtoneManager.getRingtone(AndroidAdapter.getContext(), nUri);

            // From Lollipop on, the ringtone is tagged as a notification so it plays on the
            // notification audio stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            }
            r.play();

        }

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void copyToClipBoard(String string) {
        // Before Honeycomb only the old text clipboard exists; later versions store a plain-text
        // ClipData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) AndroidAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(string);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AndroidAdapter.getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", string);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * In right-to-left layouts the scrollbar is moved to the left edge; on API levels below 14
     * nothing changes.
     */
    public static void fixListViewRtl(ListView listView) {

        boolean isInHebrew = BaseToolbarActivity.checkIfRTLView();

        if (isInHebrew) {

            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
            }
        }
    }

    /**
     * Downloads the whole resource at the URL into memory and returns its bytes, or null on any
     * IOException.
     */
    public static byte[] byteArrayFromURL(String urlString) {
        byte[] ret = null;
        final int IO_BUFFER_SIZE = 4 * 1024;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {

            // A first connection is opened only to learn the URL that was finally reached, for
            // example after a redirect; its stream is closed at once.
            URLConnection con = null;
            try {
                URL url = new URL(urlString);
                con = url.openConnection();
                con.connect();
                InputStream is = con.getInputStream();
                is.close();
            } catch (IOException e) {
                // the final URL is only resolved when the connection succeeds
            }

            // con is set before connect runs, so even if connecting failed the URL is taken from
            // it, and it is then the original URL.
            if (con != null) {
                urlString = con.getURL().toExternalForm();
            }

            in = new BufferedInputStream(new URL(urlString).openStream(), IO_BUFFER_SIZE);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            // Both wrappers use 4 KB buffers; the flush is needed before reading dataStream, or
            // buffered bytes would be missing.
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            out.flush();

            final byte[] data = dataStream.toByteArray();
            ret = data;

        } catch (IOException e) {
            Log.e(TAG, "Could not load Bitmap from: " + urlString);
        } finally {
            // Both streams are closed whatever happened; each may still be null if opening failed.
            closeStream(in);
            closeStream(out);
        }

        return ret;
    }

    /**
     * Close failures are logged and not passed on, so cleanup never throws.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    /**
     * Copies until end of stream, writing only the bytes each read returned.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Truncates to the view's measured width after layout, with no highlighting.
     */
    public static void fitTextView(TextView textView, String text, int charMinus) {

        fitTextView(textView, text, charMinus, null, null, false, 0, 0, false);
    }

    /**
     * Truncates at once by character count through GUIUtils.fixStringFormat instead of waiting for
     * layout.
     */
    public static void limitTextView(TextView textView, String text, int charMinus) {

        fitTextView(textView, text, charMinus, null, null, false, 0, 0, true);
    }

    /**
     * Shows text on one line, shortened with "..." to fit the view. With limit set, or before
     * Honeycomb, the text is cut by character count right away; otherwise a one-time layout
     * listener measures the real width.
     */
    public static void fitTextView(final TextView textView, final String text, final int charMinus, final Context context,
                                   final String filter, final boolean showHighlight, final int highLightForegroundColor,
                                   final int highLightBackgroundColor, final boolean limit) {
        if (text == null || textView == null)
            return;

        try {
            textView.setMaxLines(1);
            textView.setSingleLine();
            textView.setHorizontallyScrolling(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || limit) {
                String fixStringFormat = GUIUtils.fixStringFormat(text, charMinus);
                highLlightText(context, fixStringFormat, text, textView, filter, showHighlight, highLightForegroundColor,
                        highLightBackgroundColor);
                return;
            }

            // The view's tag holds the pending listener from an earlier call; it is removed so
            // that only the newest text is fitted when the layout changes.
            if (textView.getTag() != null) {
                View.OnLayoutChangeListener l = (View.OnLayoutChangeListener) textView.getTag();
                if (l != null) {
                    textView.removeOnLayoutChangeListener(l);
                    textView.setTag(null);
                }
            }

            View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Width available for text is the view's new laid-out width.
                    int width = right - left;
                    try {
                        Paint textPaint = textView.getPaint();

                        // binary search for the longest prefix that fits the width
                        int len = text.length();
                        // width2 is the prefix length being tried, start the previous try and len
                        // the current upper bound; the loop ends when a try repeats.
                        int width2 = len / 2;
                        int start = 0;
                        while (start != width2) {
                            if (textPaint.measureText(text, 0, width2) > width) {
                                len = width2;
                                start = width2;
                                width2 /= 2;
                            } else {
                                start = width2;
                                width2 += (len - width2) / 2;
                            }

                        }

                        // For a 10-character text where 6 characters fit, the tries go 5, 7, 3, 5,
                        // 6 and stop at 6; width2 becomes 7, so the first 5 characters plus "..."
                        // are shown.
                        width2++;

                        // If the search reaches the full length, the text is shown unchanged;
                        // empty text skips the loop and is shown as is.
                        String result = width2 < text.length() ? text.substring(0, width2 - 2) + "..." : text;
                        highLlightText(context, result, text, textView, filter, showHighlight, highLightForegroundColor,
                                highLightBackgroundColor);
                    } catch (Throwable t) {
                        Log.d(TAG, "fitTextView error: " + text);
                        textView.setText(text);
                    }
                    // The listener removes itself after its first layout, so later layouts do not
                    // re-fit the text.
                    textView.removeOnLayoutChangeListener(this);
                }
            };
            textView.addOnLayoutChangeListener(listener);
            // The tag keeps the listener so a later call can remove it; any other use of this
            // view's tag would be overwritten.
            textView.setTag(listener);
        } catch (Throwable t) {
            Log.d(TAG, "fitTextView error: " + text);
            textView.setText(text);
        }
    }

    /**
     * Sets the shown text, highlighting matches of the filter when highlighting is on and the
     * filter is not empty. The search is case-insensitive because the full text and the filter are
     * both lower-cased; ctx must be non-null on that path to resolve the colours.
     */
    public static void highLlightText(Context ctx, String filtered, String text, TextView textView, String filter,
                                      boolean showHighlight, int highLightForegroundColor, int highLightBackgroundColor) {

        if (showHighlight && filter != null && !filter.equals("")) {
            TextWithHighlighting tw = new TextWithHighlighting(filtered, text.toLowerCase());
            tw.setForeColor(ctx.getResources().getColor(highLightForegroundColor));
            tw.setBackColor(ctx.getResources().getColor(highLightBackgroundColor));
            tw.setSearchText(filter.toLowerCase());
            tw.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
            tw.highlightText();

            textView.setText(tw.getSpanned());
        } else {
            textView.setText(filtered);
        }

    }

    /*
     * if keepActivity is true, the caller activity is not finished
     */
    public static boolean startCalling(Activity activity, String phoneNumber) {
        // Shortest overload: no prefix, callback flag true, caller finished, no video.
        return startCalling(activity, phoneNumber, null);
    }

    public static boolean startCalling(Activity activity, String phoneNumber, boolean keepActivity) {
        return startCalling(activity, phoneNumber, null, true, keepActivity);
    }

    public static boolean startCalling(Activity activity, String phoneNumber, String callPrefix) {
        return startCalling(activity, phoneNumber, callPrefix, true, false);
    }

    public static boolean startCalling(Activity activity, String phoneNumber, String callPrefix, boolean callbackCall,
                                       boolean keepActivity) {
        return startCalling(activity, phoneNumber, callPrefix, callbackCall, keepActivity, false);
    }

    /**
     * Main outgoing-call entry point; returns true when the call was handed off (GSM dial, remote
     * SIP, blind transfer or calling screen) and false when a check stopped it.
     */
    public static boolean startCalling(Activity activity, String phoneNumber, String callPrefix, boolean callbackCall,
                                       boolean keepActivity, boolean videoEnabled) {
        // The raw number is kept for the managed-list check and the remote SIP action; all later
        // steps use the cleaned number.
        final String rawPhoneNumber = phoneNumber;
        phoneNumber = cleanPhoneNumber(phoneNumber.trim());

        if (phoneNumber.equals(""))
            return false;
        // Numbers on the login config's managed list are dialled over GSM first; if that dial
        // fails, the call goes on down the VoIP path.
        WhiteList whiteList = LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null
                ? new WhiteList(LoginManager.getClrw().getCc().getOml()) : null;
        // call to gsm number via managed list
        if (whiteList != null && whiteList.isNumberInList(rawPhoneNumber)) {
            if (dialGsmNumber(activity, phoneNumber)) {
                return true;
            }
        }

        // The black/white list policy is checked on the cleaned number; a blocked number gets a
        // toast and no call.
        boolean phoneNumberAfterBlock = RegCallPolicy.getInstance().isBlackWhiteValid(phoneNumber);
        if (!phoneNumberAfterBlock) {
            GUIUtils.createToast(activity, activity.getString(R.string.call_policy_error));
            return false;
        }

        String remoteSipServer = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);

        // When a remote SIP account server is configured, the call is passed to the remote client
        // and no local call is made.
        if (remoteSipServer != null && !remoteSipServer.equals("")) {
            RemoteClientManager.sendCallingRemoteSipMessageAction(rawPhoneNumber);
            return true;
        }

        // If there is an incoming call - don't perform an out call
        if (MVPhoneCommands.isIncomingCall())
            return false;

        // A pending transfer target turns this dial into a blind transfer of that call to the
        // number; the target is cleared so the next dial is a normal call.
        if (MVPhoneCommands.transferModeNumber != null) {
            Log.d(TAG, "bilnd transfer to: " + phoneNumber);
            if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
                GUIUtils.createToast(activity, activity.getString(R.string.transfer_popup_message));
            }
            MVPhoneCommands.blindTransfer(MVPhoneCommands.transferModeNumber, phoneNumber);
            MVPhoneCommands.transferModeNumber = null;
            activity.startActivity(new Intent(activity, ConnectedActivity.class));
            return true;
        }

        // Session limits and an active GSM call stop the call without any message.
        if (MVPhoneCommands.isReachedMaxSessions())
            return false;

        if (MVPhoneCommands.isInGSMCall()) {
            return false;
        }

        boolean isDialerCall = false;
        // A call counts as a dialer call only when it comes from the start tab with the dial pad
        // showing; this picks the number-manipulation rule set.
        if (activity != null && activity instanceof PicoStartTab) {
            PicoStartTab tab = (PicoStartTab) activity;
            if (tab.isCurrentTab(PicoStartTabFragment.TabItem.DIALPAD)) {
                Log.d(TAG, "isDialerCall is true");
                isDialerCall = true;
            }

        }

        Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(
                CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));
        boolean numberManipulationSelected = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED);

        // Manipulation runs when the CMS setting is ENABLED, or when it is not DISABLED and the
        // user turned it on; a null or empty result keeps the original number.
        if (numberManipulationSetting == Enums.UserControlledWithDefaults.ENABLED
                || (numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED && numberManipulationSelected)) {
            Log.d(TAG, "phone number before number manipulation: " + phoneNumber);
            String result = null;
            NumberManipulationManager.OutgoingCallType callType = isDialerCall
                    ? NumberManipulationManager.OutgoingCallType.DIALER : NumberManipulationManager.OutgoingCallType.ADDRESS_BOOK;

            result = NumberManipulationManager.getInstance().claculateOutgoingCallNumber(phoneNumber, callType);
            Log.d(TAG, "phone number after number manipulation: " + result);
            if (result != null && !result.equals("")) {
                phoneNumber = result;
            }
        }

        // With the location service on, a VoIP policy other than ALLOWED stops the call and
        // notifies the location wrapper of the policy change.
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            if (ConnectionManager.checkVoipPolicy(false) != ConnectionManager.VoipPolicyResult.ALLOWED) {
                ACLocationManagerWrapper locationManager = ACLocationManagerWrapper.getInstance();
                locationManager.voipPolicyChangedCallback(false);
                return false;
            }
        }

        // Only when registered is the calling screen opened; the caller is finished unless
        // keepActivity is set or it is the start tab.
        if (MVPhoneCommands.isRegistered()) {

            Intent intent = new Intent(activity, CallingActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            if (callPrefix != null)
                intent.putExtra("call_prefix", callPrefix);
            intent.putExtra("video_enabled", videoEnabled);

            activity.startActivity(intent);
            if (!keepActivity && !(activity instanceof PicoStartTab)) {
                activity.finish();
            }
            return true;
        } else {
            // When not registered, a relogin is tried only if the config allows it and the device
            // has a network; otherwise the matching error is shown. This branch always returns
            // false.
            boolean reloginBeforeCalling = getStringBoolean(R.string.relogin_before_calling);
            reloginBeforeCalling = reloginBeforeCalling && NetworkUtils.isConnectedToNetwork(AndroidAdapter.getContext());

            Log.d(TAG, "reloginConfig: " + getStringBoolean(R.string.relogin_before_calling));
            Log.d(TAG, "relogin before calling: " + reloginBeforeCalling);
            if (reloginBeforeCalling) {
                MVPhoneCommands.reLogin();
            } else {
                // Errors are checked in order: country or VoIP policy, then no internet, then a
                // disabled client, then a generic connection error.
                if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
                    handleCountryCallError(activity);
                } else if (!ErrorHandler.handleNoInternetError(activity)) {
                    if (ConnectionManager.getClientActivateState() == ConnectionManager.ClientActivateState.DISABLED) {
                        ErrorHandler.handleAppDisabled(activity);
                    } else {
                        ErrorHandler.handleCallConnectionError(activity, null);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Shows a country-restriction alert with a single OK button that just closes it.
     */
    private static void handleCountryCallError(Activity activity) {

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        GUIUtils.createAlertDialog(activity, activity.getString(R.string.call_country_error_title),
                activity.getString(R.string.call_country_error_message), positive, activity.getString(R.string.ok_button), null, null,
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * Starts a cellular call to the number and returns true when the dialer was launched. In the
     * phone-design mode, an emergency number handled by the emergency VoIP manager returns false
     * with no GSM call.
     */
    public static boolean dialGsmNumber(Context context, String phoneNumber) {
        try {
            LockManager.releaseProximitySensorScreenLock();
            Intent intent;
            if (getStringBoolean(R.string.cmms_phone_design)) {
                if (EmergencyVoipManager.getInstance().makeEmergencySipCall(phoneNumber))
                    return false;

                WhiteList whiteList = new WhiteList(LoginManager.getClrw().getCc().getOml());
                // A number must be both on the managed list and marked as emergency to use the
                // emergency-call action; every other number uses ACTION_CALL.
                if (whiteList.isNumberInList(phoneNumber) && whiteList.isisNumberInEmergency(phoneNumber)) {
                    intent = new Intent("android.intent.action.CALL_EMERGENCY", Uri.fromParts("tel", phoneNumber, null));
                    Log.d("aaa", "android.intent.action.CALL_EMERGENCY");
                } else {
                    intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
                    Log.d("aaa", "ACTION_CALL");
                }
            } else {
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
            }

            // The next-call-to-GSM pref is set and interception is stopped before dialling, so the
            // app's own outgoing-call receiver does not take this call back over VoIP.
            Prefs.setSPNextCallToGsm(true);
            Log.d(TAG, "dialGsmNumber setCallInterceptionIntentFilter disable");
            OutCallReceiver.stop();
            // After three seconds, on a separate thread, the pref is cleared and interception is
            // turned back on; this also runs when starting the dialer below fails.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "dialGsmNumber setCallInterceptionIntentFilter enable");
                    Prefs.setSPNextCallToGsm(false);
                    OutCallReceiver.initCallInterception();

                }
            }).start();
            // A non-Activity context has no task to start into, so NEW_TASK is added.
            if (!(context instanceof Activity)) {
                Log.d("aaa", "add FLAG_ACTIVITY_NEW_TASK");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Log.d("aaa", "START GSM " + phoneNumber);
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "call gsm error", t);
            return false;
        }
        // The call is logged only when starting the dialer succeeded.
        PhApp.addCurrentCallToDB = true;
        // Sets the flag and then logs the call, so addOutgoingCallToDB records exactly one entry
        // for this dial.
        addOutgoingCallToDB(phoneNumber);
        return true;
    }

    /**
     * One-shot logger: it records a call only while PhApp.addCurrentCallToDB is set and clears the
     * flag first, so repeated calls add nothing.
     */
    public static void addOutgoingCallToDB(String phoneNumber) {
        if (PhApp.addCurrentCallToDB) {
            PhApp.addCurrentCallToDB = false;
            SipContact userName = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(MVPhoneCommands.getOutgoingSessionId()));
            // The number from the current outgoing SIP session's contact is preferred; the passed
            // number is used only when that session has no contact.
            String number = userName != null ? userName.getPhoneNumber() : phoneNumber;
            AddressBookUtils.getNameByPhoneNumber(number);
            long time = System.currentTimeMillis();
            // Start and end times are both set to now, so the entry is stored with zero duration.
            CallsTable.getInstance().addCall(new CallEntry(number, time, time, 2, null, null));
        }

    }

    public static String getIMEI(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

    }

    /**
     * Also true on Jelly Bean itself, not only on later versions.
     */
    public static boolean isGreaterThanJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns the package of the activity that handles the HOME intent by default, or an empty
     * string if none resolves.
     */
    public static String getLuncherType(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.packageName;
            }
        }
        return "";
    }

    /**
     * True when the default launcher's package starts with com.google or equals one of four listed
     * launcher packages.
     */
    public static boolean hasCropBug(Context context) {
        String packageName = getLuncherType(context);
        Log.d("aaa", "luncher " + packageName);
        return packageName.startsWith("com.google") || packageName.equals("com.sec.android.app.launcher")
                || packageName.equals("com.android.launcher") ||
                packageName.equals("com.htc.launcher") || packageName.equals("com.lge.launcher2");
    }

    public static String getMenifestPackageName() {
        return AndroidAdapter.getContext().getPackageName();
    }

    /**
     * Accepts every number, including null and empty.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        return true;
    }

    /**
     * Reads debug.ini in the app's folder on external storage and returns the text after the first
     * "=" on the first line that starts with varible. Matching is by prefix, so "SIP" also matches
     * a line "SIP_PORT=5060"; "key=a=b" yields "a". Returns null if the file, the line or the
     * value is missing.
     */
    public static String getValueFromFile(String varible) {
        String ret = null;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String folderName = AndroidAdapter.getContext().getString(R.string.desktop_name);
            File file = new File(path + "/" + folderName + "/debug.ini");
            Log.d(TAG, path + "/" + folderName + "/debug.ini");
            if (file.exists()) {
                Log.d(TAG, "file.exists() " + file.exists());
                try {
                    FileReader fr = new FileReader(file);
                    BufferedReader symsReader = new BufferedReader(fr);

                    String currentLine = symsReader.readLine();
                    while (currentLine != null) {
                        if (currentLine.startsWith(varible)) {
                            String[] split = currentLine.split("=");
                            // A matching line with no "=" or with nothing after it stops the
                            // search and returns null.
                            if (split.length < 2) {
                                Log.d(TAG, "wrong value");
                                return ret;
                            }
                            ret = split[1];
                            Log.d(TAG, "value: " + ret);
                            return ret;
                        }
                        currentLine = symsReader.readLine();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "error", t);
        }
        return ret;

    }
}
