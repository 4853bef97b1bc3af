/*
 * Shows a web page in a tab by inflating a WebView with JavaScript enabled. The URL it loads is a
 * string resource followed by the customer id from Prefs. The lifecycle, key and menu hooks that
 * BaseFragment requires do nothing here.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;

public class WebViewFragment extends BaseFragment {
    public static int RESOURCE_ID = R.layout.activity_web_view;
    private View fragmentWebview;
    private WebView wb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without a parent. The super call's result is ignored, so the view
        // returned is this one.
        fragmentWebview = inflater.inflate(RESOURCE_ID, null);
        super.onCreateView(inflater, container, savedInstanceState);

        wb = (WebView)fragmentWebview.findViewById(R.id.webView_intab);
        final WebSettings settings = wb.getSettings();
        settings.setJavaScriptEnabled(true);
        
        // the customer id is appended to the tab link
        String url = getString(R.string.bezeq_tab_link)+Prefs.getCustomerId();
        wb.loadUrl(url);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to another app.
        wb.setWebViewClient(new WebViewClient());
        return fragmentWebview;
    }

    /**
     * The tab header is built by the BaseFragment helper from the web page title and the airplane
     * icon.
     */
    public static View getTabView(TabLayout tabLayout) {
        return getTabView(tabLayout, R.string.web_page_title, R.drawable.tab_icon_airplane_xml);
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {
//    on background, for now we do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        return false;
    }
}
