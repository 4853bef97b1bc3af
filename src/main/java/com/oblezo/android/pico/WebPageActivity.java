/*
 * Shows a web page in a WebView, with a progress dialog until the page finishes loading. The page
 * address comes from a string resource whose "${uuid}" placeholder is replaced by the stored UUID.
 */
package com.oblezo.android.pico;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ProgressDialogExtended;

public class WebPageActivity extends BaseToolbarActivity{
	
	private final String UUID_TOKEN = "${uuid}";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
			
		final WebView webview = (WebView) findViewById(R.id.webpage_wv);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		webview.requestFocusFromTouch();
		// This client is replaced below by the one that closes the progress dialog.
		webview.setWebViewClient(new WebViewClient());

		String webPageAddress = getString(R.string.web_page_address).replace(UUID_TOKEN, Prefs.getSPUuid()) ;
		webview.loadUrl(webPageAddress);
		
		final ProgressDialogExtended pd = new ProgressDialogExtended(this);
		pd.setMessage(getString(R.string.progress_dialog_connection_msg));
		pd.setTitle(getString(R.string.progress_dialog_connection_title)); 	
		pd.show();
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {				
				super.onPageFinished(view, url);
				// The dialog closes on the first finished page, and any loading still in progress
				// is then stopped.
				pd.cancel();
				webview.stopLoading();
			}
			
		});			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
			finish();
		return super.onKeyDown(keyCode, event);
	}

}
