/*
 * Shows one popup, chosen by the POPUP_OPTION extra, and finishes once the popup is handled. The
 * MAC address types show a toast and a notification and finish without a dialog. The other types
 * go through showDialog(0), where onCreateDialog builds the dialog from currentPopupType. Dialog
 * choices end in finish(), and for remote SIP incoming calls each button sends its response
 * through RemoteClientManager.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject.RemoteSipResponseType;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class PopUpActivity extends Activity {


    /**
     * NONE and the two MAC types have no case in onCreateDialog, which returns null for NONE.
     */
    public enum PopupType {
        DIALOG_APP_CLOSED,
        DIALOG_ASK_GSM_OR_VOIP,
        DIALOG_ASK_CALL_WITH_GSM,
        DIALOG_LANGUAGE_CHANGE,
        REMOTE_SIP_MESSAGE_INCOMING_CALL,
        REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO,
        MAC_ADDRESS_OK,
        MAC_ADDRESS_FAILED,
        NONE
    }

	
	/**
	 * Extra key for the number dialled by the GSM/VoIP and GSM-only dialogs.
	 */
	public static final String PHONE_NUMBER = "phone_number";
	
	public static final String POPUP_OPTION = "popup_option";
	
	/**
	 * Must be set before showDialog, because onCreateDialog switches on it.
	 */
	private PopupType currentPopupType;
	
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the extra is missing or of the wrong type, the cast or the switch throws. The
		// exception is printed and no popup is shown.
		try {
			currentPopupType = (PopupType)getIntent().getSerializableExtra(POPUP_OPTION);
			switch(currentPopupType){
                case MAC_ADDRESS_FAILED:
                    createMacAddressMessage(false);
                    NotificationUtils.getInstance().showMacNotification(false);
                    break;
                case MAC_ADDRESS_OK:
                    createMacAddressMessage(true);
                    NotificationUtils.getInstance().showMacNotification(true);
                    break;
                case DIALOG_ASK_CALL_WITH_GSM:
                case DIALOG_ASK_GSM_OR_VOIP:
					// The number is read only for the two types that dial phoneNumber.
					phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
				    // The id 0 is ignored by onCreateDialog. The platform keeps managed dialogs
				    // per id, so the dialog is built once per activity instance.
				    showDialog(0);
					break;
				default:
				    showDialog(0);
					break;
			}
		} catch (Exception e) {
		    e.printStackTrace();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Types with no case here leave the dialog null.
		switch (currentPopupType) {
            // The items come from R.array.gsm_or_voip, and the chosen label is shown as a toast.
            // Index 0 places a GSM call with ACTION_CALL. Any other index stores the number in
            // PhApp.natvieCallPhoneNumber and queues DialerService.
            case DIALOG_ASK_GSM_OR_VOIP: {
                dialog = new AlertDialog.Builder(this).setTitle(phoneNumber)
                        .setItems(R.array.gsm_or_voip,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        String[] gsm_or_voip = getResources().getStringArray(R.array.gsm_or_voip);
                                        GUIUtils.createToast(PopUpActivity.this, gsm_or_voip[which]);
                                        if (which == 0) {
                                            Intent callIntent = new Intent(
                                                    Intent.ACTION_CALL,
                                                    Uri.fromParts("tel", phoneNumber, null));
                                            // The GSM preference is set before the call intent
                                            // starts.
                                            Prefs.setSPNextCallToGsm(true);
                                            PopUpActivity.this.startActivity(callIntent);
                                        } else {
                                            // The number is stored in the static field before the
                                            // service work is queued.
                                            PhApp.natvieCallPhoneNumber = phoneNumber;
                                            Intent intent = new Intent(PopUpActivity.this, DialerService.class);
                                            DialerService.enqueueWork(PopUpActivity.this, intent);
                                        }

                                        finish();
                                    }

                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                finish();
                            }

                        }
                        ).create();
                break;
            }
            // OK closes the whole application through LogoutManager and then finishes. Cancelling
            // only finishes this activity.
            case DIALOG_APP_CLOSED: {
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.app_closed_popup_msg)

                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        LogoutManager.closeApplication();
                                        finish();
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                finish();
                            }

                        }
                        ).create();
                break;
            }
            // OK dials the number as a GSM call and sets the next-call-to-GSM preference first.
            // Cancelling finishes without calling.
            case DIALOG_ASK_CALL_WITH_GSM: {
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.call_interception_with_no_register)

                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {


                                        // The number is appended straight into a tel: URI with
                                        // Uri.parse, unlike the fromParts call above.
                                        Intent callIntent = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse("tel:" + phoneNumber));
                                        Prefs.setSPNextCallToGsm(true);
                                        PopUpActivity.this.startActivity(callIntent);
                                        finish();
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                finish();
                            }

                        }
                        ).create();
                break;
            }
            // This dialog has no cancel listener, so only the OK button finishes the activity.
            case DIALOG_LANGUAGE_CHANGE: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.change_language_error_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.change_language_error_message)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        finish();
                                    }
                                }
                        ).create();
                break;
            }
            // The video flag decides whether the accept-with-video button is shown.
            case REMOTE_SIP_MESSAGE_INCOMING_CALL: {
                dialog = createRemoteSipMessageIncomingCallDialog(false);
                break;
            }
            case REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO:{
                dialog = createRemoteSipMessageIncomingCallDialog(true);
                break;
            }

            default:
		}
		return dialog;
	}

    /**
     * True shows the success text and false shows the failure text. The activity finishes right
     * after the long toast, and the toast stays on screen after finish.
     */
    private void createMacAddressMessage(boolean status){
        Log.d("BBB","Showing createMacAddressMessage");
        String resultString = "";

        if (status) {
            resultString = getString(R.string.mac_address_msg_success);
        } else {
            resultString = getString(R.string.mac_address_msg_fail);
        }
        Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
        finish();
    }



    /**
     * Inflates the remote call layout and creates the dialog before wiring the buttons so that
     * each listener can dismiss it. Accept, decline and accept-with-video each send their response
     * type, dismiss the dialog and finish the activity.
     */
    private Dialog createRemoteSipMessageIncomingCallDialog(boolean withVideo){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Declared final so that the button listeners can capture it.
		final AlertDialog dialog;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.remote_incoming_call_layout, null);

		dialogBuilder.setView(layout);

		dialog = dialogBuilder.create();

		Button accept = (Button)layout.findViewById(R.id.remote_call_buttons_accept);
		accept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipResponseType.ACCEPT);
				dialog.dismiss();
                PopUpActivity.this.finish();
			}
		});
		Button decline = (Button)layout.findViewById(R.id.remote_call_buttons_decline);
		decline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipResponseType.REJECT);
				dialog.dismiss();
                PopUpActivity.this.finish();
			}
		});
		Button acceptWithVideo = (Button)layout.findViewById(R.id.remote_call_buttons_accept_with_video);
		if(!withVideo){
			// INVISIBLE hides the video button but keeps its space in the layout. Its listener is
			// still set.
			acceptWithVideo.setVisibility(View.INVISIBLE);
		}
		acceptWithVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipResponseType.ACCEPT_WITH_VIDEO);
				dialog.dismiss();
                PopUpActivity.this.finish();
			}
		});

		return dialog;
	}

}
