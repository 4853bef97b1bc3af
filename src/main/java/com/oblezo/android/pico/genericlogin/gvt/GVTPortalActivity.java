/*
 * Runs an OAuth authorization-code login inside a WebView. initPortal builds the authorize URL
 * from the static authorize parameters and loads it, and the WebViewClient then checks every
 * navigation. A navigation to the authorize redirect has its code copied into the shared static
 * access parameters, and the access URL is built and loaded. A navigation to the access redirect
 * with a non-empty access_token saves the token in Prefs, reports success to the GVTLoginHandler
 * phone listener and finishes the activity. showDialog and stopDialog post to the handler made in
 * initPortal and share the lock-guarded progress dialog, while gvtPortalUrl names the page whose
 * finish hides that dialog.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GVTPortalActivity extends BaseToolbarActivity {

	private static final String TAG = "GVTPortalActivity";
	private WebView portalWebView;
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * The last URL this activity loaded itself. onPageFinished needs an exact match with it, so
	 * redirect pages in between never dismiss the dialog.
	 */
	private String gvtPortalUrl = null;
	public static final String GVT_PORTAL_URL = "https://oauthtv.portal.example/OauthProvider";
	public static final String GVT_PORTAL_AUTHORIZE = "authorize";
	public static final String GVT_PORTAL_ACCESS = "access";
	public static final String RESPONSE_TYPE_KEY = "response_type";
	public static final String CODE_VALUE = "code";
	public static final String RESPONSE_TYPE_VALUE = CODE_VALUE;
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
	public static final String REDIRECT_URL_KEY = "redirect_uri";
	public static final String REDIRECT_URL_AUTHORIZE_VALUE = "http://oauthclient.example/OauthClient/authorize";
	public static final String REDIRECT_URL_ACCESS_VALUE = "http://oauthclient.example/OauthClient/access";
	public static final String ACCESS_CODE_KEY = "code";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String GRANT_TYPE_KEY = "grant_type";
	public static final String GRANT_TYPE_VALUE = "code";
	public class OAuthUrl {
		public String url;
		public String request;
		public HashMap<String, String> parameters;
		
		@Override
		public String toString() {
			String retVal = "OAuthUrl:";
			retVal += "url="+url+";";
			retVal += "request="+request+";";
			// parameters must be set before toString is called, or this throws
			// NullPointerException.
			for (Map.Entry<String, String> param : parameters.entrySet()) {
				retVal += param.getKey()+"="+param.getValue()+";";
			}
			return retVal;
		}
	}
	/**
	 * Both maps are static and mutable, so all instances share them. The code put into the access
	 * map stays there until the next code redirect overwrites it.
	 */
	public static HashMap<String, String> GVT_PORTAL_AUTHORIZE_PARAMETERS = new HashMap<String, String>();
	public static HashMap<String, String> GVT_PORTAL_ACCESS_PARAMETERS = new HashMap<String, String>();
	static {
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(RESPONSE_TYPE_KEY, RESPONSE_TYPE_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(CLIENT_ID_KEY, CLIENT_ID_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_AUTHORIZE_VALUE);
		GVT_PORTAL_ACCESS_PARAMETERS.put(GRANT_TYPE_KEY, GRANT_TYPE_VALUE);
		GVT_PORTAL_ACCESS_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_ACCESS_VALUE);
	}
	private static boolean finishedLogin;
	private volatile Object lock = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_portal);
		initPortal();
	}
	
	/**
	 * Does nothing until initPortal has created the handler. Any earlier dialog is dismissed
	 * first, so one showing dialog at most is tracked.
	 */
	protected void showDialog() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					synchronized (lock) {
						if (progressDialog != null) {
							Log.d(TAG, "progressDialog dismissing dialog before show");
							progressDialog.dismiss();
						}
						Log.d(TAG, "showing dialog");
						// If show fails, progressDialog keeps the old, already dismissed dialog.
						try {
							progressDialog = ProgressDialog.show(GVTPortalActivity.this, "", "Loading...");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Posting to the same handler as showDialog means a stop always runs after a show that was
	 * posted earlier. progressDialog is not cleared, so a second stop dismisses the same dialog
	 * again.
	 */
	protected void stopDialog() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					synchronized (lock) {
						if (progressDialog != null) {
							Log.d(TAG, "dismissing dialog");
							try {
								progressDialog.dismiss();
							} catch (Exception e) {}
						}
					}
				}
			});
		}
	}

	/**
	 * The match ignores case but split does not. A URL that matches only when case is ignored
	 * leaves one piece, and that throws UrlParseException. Otherwise the redirect base plus the
	 * text after its first occurrence is parsed, e.g. ".../OauthClient/access?access_token=abc"
	 * yields parameter access_token=abc.
	 */
	protected OAuthUrl containsAccessToken(String url) throws UrlParseException {
		if (url.toLowerCase().contains(REDIRECT_URL_ACCESS_VALUE.toLowerCase())) {
			String[] urlArray = url.split(REDIRECT_URL_ACCESS_VALUE);
			if (urlArray.length < 2) {
				throw new UrlParseException();
			}
			return parseUrl(REDIRECT_URL_ACCESS_VALUE + urlArray[1]);
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike containsAccessToken, the whole URL is parsed, including anything before the redirect.
	 */
	protected OAuthUrl containsCode(String url) throws UrlParseException {
		if (url.toLowerCase().contains(REDIRECT_URL_AUTHORIZE_VALUE.toLowerCase())) {
			return parseUrl(url);
		} else {
			return null;
		}
	}
	
	private void initPortal() {
		handler = new Handler();
		portalWebView = (WebView) findViewById(R.id.gvt_portal_webview);
		portalWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d(TAG, "onLoadResource: " + url);
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted: " + url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d(TAG, "onReceivedError: " + errorCode + " description: " + description + " failingUrl: " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				stopDialog();
			}

			// The WebView is made visible only here, when the page finished is the one last loaded
			// through gvtPortalUrl.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url.equals(gvtPortalUrl)) {
					stopDialog();
					portalWebView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Log.d(TAG, "onReceivedHttpAuthRequest: " + host);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.d(TAG, "onReceivedSslError: " + error);
				super.onReceivedSslError(view, handler, error);
				stopDialog();
			}

			// A code redirect loads the access URL and returns true. An access redirect returns
			// true and ends the activity only if a token is present. Any other URL is loaded into
			// the view and false is returned.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading: " + url);
				OAuthUrl oAuthUrl = null;
				try {
					// A parse failure is only logged and counts as no match, so the access-token
					// check still runs.
					oAuthUrl = containsCode(url);
				} catch (UrlParseException e) {
					Log.d(TAG, "url parse exception");
				}
				if (oAuthUrl != null) {
					finishedLogin = true;
					// The code goes in under key "code", so the access URL built next carries
					// grant_type, redirect_uri and code.
					GVT_PORTAL_ACCESS_PARAMETERS.put(ACCESS_CODE_KEY, oAuthUrl.parameters.get(ACCESS_CODE_KEY));
					oAuthUrl = new OAuthUrl();
					oAuthUrl.url = GVT_PORTAL_URL;
					oAuthUrl.request = GVT_PORTAL_ACCESS;
					oAuthUrl.parameters = GVT_PORTAL_ACCESS_PARAMETERS;
					// Pointing gvtPortalUrl at the access URL lets onPageFinished react to that
					// page.
					gvtPortalUrl = buildUrl(oAuthUrl);
					view.loadUrl(gvtPortalUrl);
					Log.d(TAG, "new url = " + gvtPortalUrl);
					return true;
				} else {
					try {
						oAuthUrl = containsAccessToken(url);
					} catch (UrlParseException e) {
						Log.d(TAG, "url parse exception");
					}
					if (oAuthUrl != null) {
						String accessToken = oAuthUrl.parameters.get(ACCESS_TOKEN);
						Log.d(TAG, "access token received: " + (accessToken != null && !accessToken.equals("")));
						// A missing or empty token still returns true, so the redirect is not
						// loaded and the activity stays open.
						if (accessToken != null && !accessToken.equals("")) {
							Prefs.setAccessToken(accessToken);
							GVTLoginHandler.getInstance().getPhoneListener().onGetPortalWebpageResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
							GVTPortalActivity.this.finish();
						}
						return true;
					} else {
						view.loadUrl(url);
					}
				}
				return false;
			}
		});
		// The dialog is shown before loading. It is dismissed by onPageFinished for this URL or by
		// an error callback.
		showDialog();
		OAuthUrl oAuthUrl = new OAuthUrl();
		oAuthUrl.url = GVT_PORTAL_URL;
		oAuthUrl.request = GVT_PORTAL_AUTHORIZE;
		oAuthUrl.parameters = GVT_PORTAL_AUTHORIZE_PARAMETERS;
		// The authorize map has three entries, so buildUrl does not return null here. Parameter
		// order follows HashMap iteration, not the order of the put calls.
		String url = buildUrl(oAuthUrl);
		gvtPortalUrl = url;
		WebSettings webSettings = portalWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		portalWebView.loadUrl(url.toString());
	}
	
	protected OAuthUrl parseUrl(String url) throws UrlParseException {
		OAuthUrl oAuthUrl = new OAuthUrl();
		String dummyUrl = "";
		int urlPrefixLength = 0;
		if (url.startsWith("http://")) {
			dummyUrl = url.replace("http://", "");
			urlPrefixLength = "http://".length();
		} else if (url.startsWith("https://")) {
			dummyUrl = url.replace("https://", "");
			urlPrefixLength = "https://".length();
		}
		// With any scheme other than http or https, dummyUrl stays empty, this becomes -1, and
		// substring throws StringIndexOutOfBoundsException instead of UrlParseException.
		int firstSlashInUrl = urlPrefixLength + dummyUrl.indexOf("/");
		oAuthUrl.url = url.substring(0, firstSlashInUrl);
		int firstQuestionMarkInUrl = url.indexOf("?");
		if (firstQuestionMarkInUrl < 0) {
			throw new UrlParseException();
		}
		oAuthUrl.request = url.substring(firstSlashInUrl+1, firstQuestionMarkInUrl);
		String query = url.substring(firstQuestionMarkInUrl+1, url.length());
		String[] queryArray = query.split("&");
		if (queryArray == null) {
			throw new UrlParseException();
		}
		HashMap<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < queryArray.length; i++) {
			// A pair with no value, such as "a" or "a=", throws UrlParseException. For "a=b=c"
			// only "b" is kept. A repeated key keeps its last value.
			String[] parameter = queryArray[i].split("=");
			if (parameter == null || parameter.length < 2) {
				throw new UrlParseException();
			}
			parameters.put(parameter[0], parameter[1]);
		}
		oAuthUrl.parameters = parameters;
		Log.d(TAG, oAuthUrl.toString());
		return oAuthUrl;
	}

	public String retrieveCodeFromUrl(String url) {
		return null;
	}

	/**
	 * Each entry is written as key=value followed by '&', and the final '&' is removed afterwards.
	 * If the parameters are null or empty, null is returned.
	 */
	public String buildUrl(OAuthUrl oAuthUrl) {
		String url = oAuthUrl.url;
		String request = oAuthUrl.request;
		HashMap<String, String> parameters = oAuthUrl.parameters;
		StringBuilder sb = new StringBuilder(url);
		sb.append("/");
		sb.append(request);
		sb.append("?");
		if (parameters != null && !parameters.isEmpty()) {
			Set<Map.Entry<String, String>> parameterSet = parameters.entrySet();
			for (Map.Entry<String, String> parameter : parameterSet) {
				String key = parameter.getKey();
				String value = parameter.getValue();
				sb.append(key);
				sb.append("=");
				sb.append(value);
				sb.append("&");
			}
			sb.deleteCharAt(sb.length()-1);
			Log.d(TAG, "url request = " + sb.toString());
			return sb.toString();
		} else {
			return null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not move through WebView history. It notifies the phone listener and closes
		// the whole application.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GVTLoginHandler.getInstance().getPhoneListener().onCloseActivity();
			LogoutManager.closeApplication(true);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
