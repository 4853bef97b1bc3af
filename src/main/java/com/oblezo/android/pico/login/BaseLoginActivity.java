/*
 * Hosts a screen that shows either a web page or a plain-text message above up to three
 * configurable buttons, and it also offers a horizontal download progress dialog. startTC replaces
 * the content view and sets up the WebView. When it is given a URL, it shows a connection progress
 * dialog that closes once the page finishes loading, and it hands page starts and redirects to the
 * caller's RedirectAction. A static flag, set in onCreate and cleared in onDestroy, lets other
 * code ask whether an instance exists. showDownloadDialog must run before the listener reports
 * progress or hideDownloadDialog is called, because both use the dialog field it assigns.
 */
package com.oblezo.android.pico.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;

public class BaseLoginActivity extends BaseToolbarActivity {
    private static final String TAG = "BaseLoginActivity";

    /**
     * Called when the connection progress dialog is cancelled before the page has loaded.
     */
    public interface CancleProgressDialog {
        public void onCancle();
    }

    /**
     * for download files via Internet.
     */
    public ProgressDialog downloadProgressDialog;
    /**
     * Only the percentage callback does anything: it forwards the value straight to
     * downloadProgressDialog, so that field must already be set by showDownloadDialog. Title and
     * message updates are ignored.
     */
    public IDownloadProgressListener iDownloadProgressListener = new IDownloadProgressListener() {

        @Override
        public void updateDownloadProgress(int percentProgress) {
            downloadProgressDialog.setProgress(percentProgress);
        }

        @Override
        public void updateDownloadProgressTitle(String downloadingTitle) {
        }

        @Override
        public void updateDownloadProgressMessage(String downloadingMessage) {
        }
    };

    /**
     * Static, so it is shared by every instance of this class and its subclasses; the most recent
     * onCreate or onDestroy decides its value.
     */
    private static boolean alive;
    /**
     * Set true by onPageFinished before that method cancels the progress dialog, so the cancel
     * listener can tell an automatic close after loading from a user cancel before loading.
     * Nothing shown here resets it to false.
     */
    boolean webpageConnected = false;

    /**
     * Creates and shows the progress dialog for download files.
     */
    public void showDownloadDialog(Activity activity) {
        // Each call builds a new dialog and overwrites the field, so hideDownloadDialog dismisses
        // only the most recent one.
        downloadProgressDialog = new ProgressDialog(activity);

        downloadProgressDialog.setMessage(getString(R.string.voca_download_files_message));
        downloadProgressDialog.setIndeterminate(false);
        // A maximum of 100 lets the percentages from the listener be passed to setProgress
        // unchanged.
        downloadProgressDialog.setMax(100);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setCancelable(true);
        downloadProgressDialog.show();
    }

    /**
     * Hide download dialog in case the download process is over.
     */
    public void hideDownloadDialog() {
        downloadProgressDialog.dismiss();
    }

    public interface RedirectAction {
        public boolean onRedirect(String redirectUrl); 
    }    
    
    /**
     * Fills this activity with the dialog layout. text is loaded as a URL when text_to_show_is_url
     * is true and shown as a message otherwise. A null or empty label hides its button, and a null
     * listener leaves a visible button without a click handler. cancleDialog is used only in URL
     * mode, and there it is called without a null check. redirectAction may be null.
     */
    public void startTC(String title, String text,
            String b1, View.OnClickListener act1,
            String b2, View.OnClickListener act2,
            String b3, View.OnClickListener act3,
            final CancleProgressDialog cancleDialog,
            boolean text_to_show_is_url, final RedirectAction redirectAction,
            boolean allow_java_script) {
        setContentView(R.layout.upcwebdialog);

        // A null title hides the title bar, yet setTitle and header.setText below still receive
        // the null.
        if(title == null) {
            findViewById(R.id.linearLayout_title).setVisibility(View.GONE);
        }
        setTitle(title);

        TextView header = (TextView) findViewById(R.id.upcdialog_title);
        final WebView url = (WebView) this.findViewById(R.id.upcdialog_webView);

        // File and content access stay enabled, while file-URL pages are kept from reading other
        // files or other origins.
        if (allow_java_script) {
            url.getSettings().setJavaScriptEnabled(true);
            url.getSettings().setDomStorageEnabled(true);
            url.getSettings().setSaveFormData(true);
            url.getSettings().setAllowContentAccess(true);
            url.getSettings().setAllowFileAccess(true);
            url.getSettings().setAllowFileAccessFromFileURLs(false);
            url.getSettings().setAllowUniversalAccessFromFileURLs(false);
            url.getSettings().setSupportZoom(true);
            url.setClickable(true);
            url.setWebChromeClient(new WebChromeClient());
        }
        url.requestFocus(android.view.View.FOCUS_DOWN);
        TextView txt = (TextView) findViewById(R.id.upcdialog_message);
        Log.d(TAG, " show url: " + text);

        if (text_to_show_is_url) {
            url.loadUrl(text);
            // Blocks the screen until onPageFinished cancels it, or until the user backs out.
            final ProgressDialogExtended pd = new ProgressDialogExtended(BaseLoginActivity.this);
            pd.setMessage(getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getString(R.string.progress_dialog_connection_title));
            // The back key cancels the dialog, which fires the cancel listener below, and then
            // finishes the whole activity instead of only closing the dialog.
            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        pd.cancel();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    if (!webpageConnected) {
                        cancleDialog.onCancle();
                    }
                }
            });
            pd.show();
            url.setWebViewClient(new WebViewClient() {

                // The boolean returned by onRedirect is ignored here, so a page start can only be
                // observed, not stopped.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "onPageStarted, url: " + url);
                    if (redirectAction != null) {
                        redirectAction.onRedirect(url);
                    }
                    super.onPageStarted(view, url, favicon);
                };

                public void onPageFinished(WebView view, String pageUrl) {
                    super.onPageFinished(view, pageUrl);
                    Log.d(TAG, "onPageFinished, url: " + pageUrl);
                    // This must come before pd.cancel(). Otherwise the cancel listener would see
                    // false and report a user cancel through cancleDialog.
                    webpageConnected = true;
                    pd.cancel();
                    if (BaseToolbarActivity.isRTLProblematicDevice()) {
                        // Problem in RTL language, have to force the WebView to be paint !!
                        Dialog dialog = new AlertDialog.Builder(BaseLoginActivity.this)
                                .create();
                        // Showing and at once dismissing an empty dialog is used only to make the
                        // WebView repaint on devices flagged as RTL-problematic.
                        dialog.show();
                        dialog.dismiss();
                        url.requestFocus();
                    }
                };

                // Returning true tells the WebView the URL was handled and must not be loaded.
                // With no redirectAction, or when it returns false, the default handling applies.
                public boolean shouldOverrideUrlLoading(WebView view, String redirectUrl) {
                    Log.d(TAG, "shouldOverrideUrlLoading, url: " + redirectUrl);
                    if (redirectAction != null) {
                        if (redirectAction.onRedirect(redirectUrl)) {
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, redirectUrl);
                };
            });
            url.setVisibility(View.VISIBLE);
            txt.setVisibility(View.GONE);
        } else {
            txt.setText(text);
            txt.setVisibility(View.VISIBLE);
            url.setVisibility(View.GONE);
        }

        header.setText(title);
        final Button btn1 = (Button) findViewById(R.id.upcdialog_btn1);
        if (b1 != null && !b1.equals("")) {
            btn1.setText(b1);
            if (act1 != null) {
                btn1.setOnClickListener(act1);
            }
        } else {
            btn1.setVisibility(View.GONE);
        }

        final Button btn2 = (Button) findViewById(R.id.upcdialog_btn2);
        if (b2 != null && !b2.equals("")) {
            btn2.setText(b2);
            if (act2 != null) {
                btn2.setOnClickListener(act2);
            }
        } else {
            btn2.setVisibility(View.GONE);
        }

        final Button btn3 = (Button) findViewById(R.id.upcdialog_btn3);
        if (b3 != null && !b3.equals("")) {
            btn3.setText(b3);
            if (act3 != null) {
                btn3.setOnClickListener(act3);
            }
        } else {
            btn3.setVisibility(View.GONE);
        }
        final LinearLayout separator = (LinearLayout) findViewById(R.id.upcdialog_btn_separator);
        // The separator depends only on b1 and b2 being non-null, not on whether their buttons
        // were hidden for an empty label.
        if (b1 != null && b2 != null) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
        // When b1 and b3 are null, at most the middle button remains, so side margins of 150
        // pixels narrow the button row around it.
        if (b1 == null && b3 == null) {
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
            layoutParams.setMargins(150, 5, 150, 10);
            buttonLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        alive = true;
        Log.d(TAG, "login activity onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        alive = false;
        Log.d(TAG, "login activity onDestroy");
        super.onDestroy();
    }

    public static boolean isAlive() {
        return alive;
    }
}
