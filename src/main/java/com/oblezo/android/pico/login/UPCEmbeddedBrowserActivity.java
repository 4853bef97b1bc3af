/*
 * Shows a help, terms, contact or payment page in a WebView, chosen by the enum name passed in the
 * launching intent's extra. onCreate sets up the WebView and loads a string-resource URL for the
 * chosen type. For PAYMENT_SETTINGS it instead builds the URL on a background thread: it fetches
 * an auth key over HTTP, derives a token from it and loads the result on the UI thread. The chosen
 * type is kept in a field so the back key can route the two device or service flows to a dialog
 * activity.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UPCEmbeddedBrowserActivity extends BaseToolbarActivity {

  /**
   * Callers pass one of these names as a string under EMBEDDED_TYPE, and valueOf maps it back to a
   * constant.
   */
  public enum EmbeddedType {
    HELP_EXCEED_SIP_CLIENTS,
    HELP_NON_SIP_MIGRATIONS,
    HELP_SETTINGS,
    PAYMENT_SETTINGS,
    HELP_UNSUPPORTED_VERSION,
    HELP_CONNECTION_ERROR,
    HELP_RESET_ERROR,
    HELP_DEACTIVATE_SERVICE_ERROR,
    HELP_DELETE_DEVICE_ERROR,
    HELP_SIPALG_ERROR,
    FULLTC,
    CONTACT_FORM,
    DELETE_DEVICE,
    SERVICE_DEACTIVATE;
  }

  public static final String EMBEDDED_TYPE = "Embedded-Type";
  private static final String TAG = "EmbeddedBrowser";
  private static final String METHOD = "POST";
  private static final String USERID = "?userid=";
  private static final String DEVICE_TYPE = "&devicetype=";
  private static final String TOKEN = "&token=";
  /**
   * Matches any character other than letters, digits, dot and underscore, so the auth key keeps
   * only those.
   */
  private static final String REGEX = "[^0-9a-zA-Z._]";
  private static final String ENCODING = "UTF-8";
  /**
   * Set in onCreate and read again in onKeyDown; it stays null if the extra was missing or
   * unknown.
   */
  private EmbeddedType type;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set content view
    setContentView(R.layout.upclogin_embedded_browser);

    WebView webView = (WebView) findViewById(R.id.webView1);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);

    // Without a client, link taps could leave the embedded view for an external browser.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return false;
      }
    });

    String extraType = getIntent().getStringExtra(EMBEDDED_TYPE);

    try {
      // A null or unrecognised extra makes valueOf throw, which the catch below handles by closing
      // the activity.
      type = EmbeddedType.valueOf(extraType);

      switch (type) {
        case HELP_EXCEED_SIP_CLIENTS:
          webView.loadUrl(getString(R.string.url_help_exceed_sip_clients));
          break;

        case HELP_NON_SIP_MIGRATIONS:
          webView.loadUrl(getString(R.string.url_help_non_sip_migration));
          break;

        case HELP_SETTINGS:
          webView.loadUrl(getString(R.string.url_help_settings));
          break;

        case PAYMENT_SETTINGS:
          // The HTTP request runs off the main thread, and only the final loadUrl is posted back
          // to the UI thread.
          new Thread(new Runnable() {
            @Override
            public void run() {
              final String paymentUrl = createNovocomPayment();
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  webView.loadUrl(paymentUrl);
                }
              });
            }
          }).start();
          break;

        case HELP_UNSUPPORTED_VERSION:
          webView.loadUrl(getString(R.string.url_help_unsupported_version));
          break;

        case HELP_CONNECTION_ERROR:
          webView.loadUrl(getString(R.string.url_help_connection_error));
          break;

        case HELP_SIPALG_ERROR:
          webView.loadUrl(getString(R.string.url_sipalg_connection_error));
          break;

        case FULLTC:
          webView.loadUrl(getString(R.string.url_fulltc));
          break;

        case CONTACT_FORM:
          webView.loadUrl(getString(R.string.url_contact_form));
          break;

        case DELETE_DEVICE:
          webView.loadUrl(getString(R.string.url_help_delete_device));
          break;

        case SERVICE_DEACTIVATE:
          webView.loadUrl(getString(R.string.url_help_deactivate_service));
          break;

        case HELP_RESET_ERROR:
          webView.loadUrl(getString(R.string.url_help_reset));
          break;

        // Loads the same page as SERVICE_DEACTIVATE, and the delete-device error case below reuses
        // the DELETE_DEVICE page.
        case HELP_DEACTIVATE_SERVICE_ERROR:
          webView.loadUrl(getString(R.string.url_help_deactivate_service));
          break;

        case HELP_DELETE_DEVICE_ERROR:
          webView.loadUrl(getString(R.string.url_help_delete_device));
          break;

        default:
          break;
      }
    } catch (Exception e) {
      Log.d(TAG, "Could not get type from extra: " + getIntent().getStringExtra(EMBEDDED_TYPE));
      finish();
    }

  }

  /**
   * Returns an empty string if any request or encoding step throws IOException, and that empty
   * value is still passed to loadUrl.
   */
  private String createNovocomPayment() {

    final String userId = LoginManager.getSipParams().getSipUserId();
    final String password = LoginManager.getSipParams().getSipUserPassword();
    final String deviceType = getString(R.string.novocom_device_type);

    String ressultUrl = "";
    try {
      // Sends a POST with the URL-encoded user id and the device type as query parameters.
      URL url = new URL(getString(R.string.novocom_authKey_url) + USERID + URLEncoder.encode(userId, ENCODING) + DEVICE_TYPE + deviceType);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(METHOD);
      conn.connect();
      InputStream is = conn.getInputStream();
      // readStream already drops line breaks, so a body of "ab-c" followed by a newline becomes
      // "abc".
      String authKey = readStream(is).replaceAll(REGEX, "");
      conn.disconnect();

      String authKeyString = userId + password + authKey;
      // NO_WRAP keeps the Base64 on one line for the query string; user "u", password "p" and key
      // "k" give "upk", which becomes "dXBr".
      String token = Base64.encodeToString(authKeyString.getBytes(ENCODING), Base64.NO_WRAP);

      // The token is URL-encoded because Base64 can contain '+', '/' and '='.
      ressultUrl = getString(R.string.novocom_blance_url) + USERID + URLEncoder.encode(userId, ENCODING) + TOKEN + URLEncoder.encode(token, ENCODING);

    } catch (IOException e) {
      e.printStackTrace();
    }

    return ressultUrl;
  }

  /**
   * Joins all lines with no separator between them, and returns whatever was read before an
   * IOException.
   */
  private String readStream(InputStream is) {
    StringBuffer b = new StringBuffer();
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(is));
      String line = null;
      while ((line = in.readLine()) != null) {
        b.append(line);
      }
    } catch (IOException e) {
      // Return what has been read so far
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {

        }
      }
    }
    return b.toString();
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only these two types consume the back key: they show the matching login result in the dialog
    // activity and close this screen. All other keys and types fall through to the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (type == EmbeddedType.DELETE_DEVICE) {
        startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT",
            UPCLoginActivity.LoginResult.DEVICE_DELETED));
        finish();
        return true;
      } else if (type == EmbeddedType.SERVICE_DEACTIVATE) {
        startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT",
            UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED));
        finish();
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

}
