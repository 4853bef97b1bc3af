/*
 * Shows a single message dialog for the login outcome passed as a LoginResult in the LOGIN_RESULT
 * extra, with up to three buttons. onCreate picks one handler from that result. Each handler loads
 * its strings, builds its click listeners and passes them to start, which inflates the layout and
 * shows or hides each button. Most listeners open a page, the support screen or the login screen
 * and then finish; the version-update listeners instead set a result for the caller and finish.
 * The isNoBack and appManagement flags decide whether the back key kills the process, and isNoBack
 * also closes the application on every pause.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;

public class UPCDialogActivity extends BaseToolbarActivity {

    /**
     * Result-extra key set by the version-update buttons: true from the upgrade button and false
     * from the help button, both returned with result code RESULT_FIRST_USER + 1.
     */
    public static final String ACCEPTED = "accepted";

    /**
     * Boolean intent extra copied into isNoBack. It defaults to false when absent.
     */
    public static final String NO_BACK_BTN = "NO_BACK_BTN";

    /**
     * Compared with the tc_non_sip_message_type string resource in handleTCNoMigration. Only a
     * match with TYPE2 selects the second message, so "1" or any other value shows the first one.
     */
    public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE1 = "1";

    public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE2 = "2";

    public static final long TIMER_DELAY = 30000;

    /**
     * While true, the back key kills the process and onPause closes the application. The
     * version-update buttons clear it just before they finish.
     */
    private boolean isNoBack;

    /**
     * Set by the device-deleted and service-deactivated handlers so that the back key kills the
     * process instead of returning to an earlier screen.
     */
    private boolean appManagement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        closeActivity = false;
        super.onCreate(savedInstanceState);
        // The caller must put a LoginResult here as a Serializable. If the extra is missing,
        // result is null and the switch below throws a NullPointerException.
        UPCLoginActivity.LoginResult result = (UPCLoginActivity.LoginResult) getIntent()
                .getSerializableExtra("LOGIN_RESULT");
        isNoBack = getIntent().getBooleanExtra(NO_BACK_BTN, false);
        // Results with no case leave the activity without a content view, because only the
        // handlers call start.
        switch (result) {
            case NO_TELEPHONY:
                handleNoTelephonyError();
                break;
            case MAX_NR_OF_CLIENTS_REACHED:
                handleMaxClientsError();
                break;
            case TC_NO_MIGRATION:
                handleTCNoMigration();
                break;
            case UPDATE_VERSION:
                handleVersionUpdate();
                break;
            case CRITICAL_UPDATE_VERSION:
                // Both update results build the same dialog. The flag passed here has no effect on
                // the buttons or text built in handleVersionUpdate.
                handleVersionUpdate(true);
                break;
            case DEVICE_DELETED:
                handleDeviceDeleted();
                break;
            case SERVICE_DEACTIVATED:
                handleServiceDeactivated();
            default:
                break;
        }
    }

    /**
     * Each button is configured from a text, a listener and a background resource, where -1 keeps
     * the layout's background. A null text hides that button whatever the other two arguments are.
     * Handlers call this once from onCreate, so it must run after super.onCreate.
     */
    public void start(String title, String message, String btn1Text, final OnClickListener btn1Listener,
            int btn1Res, String btn2Text, final OnClickListener btn2Listener, int btn2Res, String btn3Text,
            final OnClickListener btn3Listener, int btn3Res) {

        // Set content view
        setContentView(R.layout.upcwebdialog);
        setTitle(title);

        // Define views
        TextView txtTitle = (TextView) findViewById(R.id.upcdialog_title);
        WebView webView = (WebView) findViewById(R.id.upcdialog_webView);
        TextView txtMessage = (TextView) findViewById(R.id.upcdialog_message);

        // Set text and visibility
        txtMessage.setText(message);
        txtMessage.setVisibility(View.VISIBLE);
        // Only the plain text view is used; the web view in the layout stays hidden for every
        // dialog built here.
        webView.setVisibility(View.GONE);
        txtTitle.setText(title);

        // Set button 1 text, background and listener
        Button btn1 = (Button) findViewById(R.id.upcdialog_btn1);
        // Example: a background of R.drawable.btn_op_a is applied and the text color is left
        // alone, while -1 keeps the layout background and turns the text black.
        if (btn1Text != null) {
            setBtnTextColor(btn1, btn1Res);
            if (btn1Res != -1) {
                btn1.setBackgroundResource(btn1Res);
            }
            btn1.setVisibility(View.VISIBLE);
            btn1.setText(btn1Text);
            // A null listener keeps whatever click behaviour the layout gave the button.
            if (btn1Listener != null) {
                btn1.setOnClickListener(btn1Listener);
            }
        } else {
            btn1.setVisibility(View.GONE);
        }

        Button btn2 = (Button) findViewById(R.id.upcdialog_btn2);
        if (btn2Text != null) {
            setBtnTextColor(btn2, btn2Res);
            if (btn2Res != -1) {
                btn2.setBackgroundResource(btn2Res);
            }
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(btn2Text);
            if (btn2Listener != null) {
                btn2.setOnClickListener(btn2Listener);
            }
        } else {
            btn2.setVisibility(View.GONE);
        }

        Button btn3 = (Button) findViewById(R.id.upcdialog_btn3);
        if (btn3Text != null) {
            setBtnTextColor(btn3, btn3Res);
            if (btn3Res != -1) {
                btn3.setBackgroundResource(btn3Res);
            }
            btn3.setVisibility(View.VISIBLE);
            btn3.setText(btn3Text);
            if (btn3Listener != null) {
                btn3.setOnClickListener(btn3Listener);
            }
        } else {
            btn3.setVisibility(View.GONE);
        }

        LinearLayout separator = (LinearLayout) findViewById(R.id.upcdialog_btn_separator);
        // The separator depends only on buttons 1 and 2, so showing button 3 never shows it. With
        // btn2Text null, as in handleNoTelephonyError, the separator is hidden.
        if (btn1Text != null && btn2Text != null) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }


    /**
     * Derives white text for a custom background and black for -1, but only black is applied.
     * Example: -1 gives BLACK, which is set; btn_op_a gives WHITE, which is skipped, so the button
     * keeps its layout text color.
     */
    private void setBtnTextColor(Button btn, int backgroundColor) {

        int textColor = (backgroundColor != -1) ? Color.WHITE : Color.BLACK;

        if (textColor != Color.WHITE) {
            btn.setTextColor(textColor);
        }
    }

    public void handleTCNoMigration() {
        // The resource value decides which variant appears. Both variants give button 2 the
        // btn_op_a background and leave button 1 on the layout default.
        if (TC_NON_SIP_MIGRATION_MESSAGE_TYPE2.equals(getString(R.string.tc_non_sip_message_type))) {
            String title = getString(R.string.tc_non_sip_migration_title2);
            String message = getString(R.string.tc_non_sip_migration_message2);

            String btn1Text = getString(R.string.tc_non_sip_migration_button_close);
            OnClickListener btn1Listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing clears the stored user name and the remember-me flag, so the next
                    // login does not reuse these credentials.
                    Prefs.setUserName(null);
                    Prefs.setRememberMe(false);
                    finish();
                }
            };

            String btn2Text = getString(R.string.tc_non_sip_migration_button_home);
            OnClickListener btn2Listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open web page and finish this dialog
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_upc_homepage)));
                    startActivity(intent);
                    finish();
                }
            };

            start(title, message, btn1Text, btn1Listener,
                    -1, btn2Text, btn2Listener, R.drawable.btn_op_a, null, null, -1);
        } else {
            String title = getString(R.string.tc_non_sip_migration_title1);
            String message = getString(R.string.tc_non_sip_migration_message1);

            String btn1Text = getString(R.string.upc_login_help);
            OnClickListener btn1Listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Help opens the embedded browser through its type name, which that activity
                    // turns back into the enum with valueOf.
                    Intent intent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                    intent.putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE,
                            UPCEmbeddedBrowserActivity.EmbeddedType.HELP_NON_SIP_MIGRATIONS.toString());
                    startActivity(intent);
                    finish();
                }
            };

            String btn2Text = getString(R.string.upc_login_contact_form);
            OnClickListener btn2Listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UPCDialogActivity.this, SupportActivity.class);
                    // SupportActivity receives the subject and recipient of the support e-mail as
                    // plain string extras.
                    intent.putExtra("email_subject", getString(R.string.support_email_subject_non_sip_migration));
                    intent.putExtra("remote_email", getString(R.string.support_email_non_sip_migration));
                    startActivity(intent);
                    finish();
                }
            };

            start(title, message, btn1Text, btn1Listener,
                    -1, btn2Text, btn2Listener, R.drawable.btn_op_a, null, null, -1);
        }
    }

    public void handleVersionUpdate() {
        handleVersionUpdate(false);
    }

    /**
     * Upgrade and help both finish with RESULT_FIRST_USER + 1. The caller tells them apart only
     * through the ACCEPTED extra in the result data.
     */
    public void handleVersionUpdate(final boolean mandatory) {

        String title = getString(R.string.unsupported_version_critical_title);
        // Key phrases in the message resource are replaced with app details by PicoUtils before
        // display.
        String message = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.unsupported_version_critical_message));
        String btn1Text = getString(R.string.unsupported_version_upgrade);
        String btn2Text = getString(R.string.update_screen_help);

        OnClickListener btn1Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent resultData = new Intent();
                resultData.putExtra(ACCEPTED, true);
                setResult(RESULT_FIRST_USER + 1, resultData);
                // Cleared before finish so that the onPause triggered by finishing does not also
                // close the application.
                isNoBack = false;
                finish();
            }
        };

        OnClickListener btn2Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent resultData = new Intent();
                resultData.putExtra(ACCEPTED, false);
                setResult(RESULT_FIRST_USER + 1, resultData);
                isNoBack = false;
                finish();
            }
        };

        start(title, message, btn1Text, btn1Listener,
                R.drawable.btn_op_a, btn2Text, btn2Listener, R.drawable.btn_op_b, null, null, -1);
    }

    public void handleNoTelephonyError() {
        String title = getString(R.string.no_telephony_title);
        String message = getString(R.string.no_telephony_message);

        String btn1Text = getString(R.string.upc_login_more_info);
        OnClickListener btn1Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open more info web page and finish dialog
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_more_info)));
                startActivity(intent);
                finish();
            }
        };

        // btn2Text is null, so button 2 and the separator stay hidden even though a background is
        // passed for it.
        start(title, message, btn1Text, btn1Listener, -1, null, null, R.drawable.btn_op_a, null, null, -1);
    }


    public void handleMaxClientsError() {

        String title = getString(R.string.exceed_allowed_clients_title);
        String message = getString(R.string.exceed_allowed_clients_message);

        String btn1Text = getString(R.string.upc_login_help);
        OnClickListener btn1Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open help to exceed sip clients web page and finish dialog
                Intent intent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE,
                        UPCEmbeddedBrowserActivity.EmbeddedType.HELP_EXCEED_SIP_CLIENTS.toString());
                startActivity(intent);
                finish();
            }
        };

        String btn2Text = getString(R.string.upc_login_myupc);
        OnClickListener btn2Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open myupc web page and finish dialog
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_myupc)));
                startActivity(intent);
                finish();
            }
        };

        start(title, message, btn1Text, btn1Listener,
                -1, btn2Text, btn2Listener, R.drawable.btn_op_a, null, null, -1);
    }

    public void handleDeviceDeleted() {
        // Set before the dialog is built so that back kills the process from the first moment this
        // dialog is shown.
        appManagement = true;

        String title = getString(R.string.delete_success_title);
        String message = getString(R.string.delete_success_msg);

        String btn1Text = getString(R.string.delete_success_help);
        OnClickListener btn1Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE,
                        UPCEmbeddedBrowserActivity.EmbeddedType.DELETE_DEVICE.toString());
                startActivity(intent);
                finish();
            }
        };

        String btn2Text = getString(R.string.delete_success_relogin);
        OnClickListener btn2Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
                // The result is passed by its name string here, unlike the Serializable enum this
                // activity reads from its own intent.
                intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED.name());
                startActivity(intent);
                finish();
            }
        };

        start(title, message, btn1Text, btn1Listener,
                -1, btn2Text, btn2Listener, R.drawable.btn_op_a, null, null, -1);
    }


    public void handleServiceDeactivated() {
        appManagement = true;

        String title = getString(R.string.deactivate_success_title);
        String message = getString(R.string.deactivate_success_msg);
        String btn1Text = getString(R.string.deactivate_success_help);
        OnClickListener btn1Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the device-deleted help, this listener does not finish, so the dialog
                // stays beneath the browser.
                Intent intent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE,
                        UPCEmbeddedBrowserActivity.EmbeddedType.SERVICE_DEACTIVATE.toString());
                startActivity(intent);
            }
        };

        String btn2Text = getString(R.string.deactivate_success_relogin);
        OnClickListener btn2Listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
                intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED.name());
                startActivity(intent);
                finish();
            }
        };

        start(title, message, btn1Text, btn1Listener,
                -1, btn2Text, btn2Listener, R.drawable.btn_op_a, null, null, -1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted. Either flag ends the whole process at once and
        // consumes the event; otherwise the default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNoBack) {
                Process.killProcess(Process.myPid());
                return true;
            } else if (appManagement) {
                Process.killProcess(Process.myPid());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {

        // Runs on every pause, including when a button opens another screen, so while isNoBack is
        // true any pause closes the application.
        if (isNoBack) {
            LogoutManager.closeApplication(true);
        }

        super.onPause();
    }

}
