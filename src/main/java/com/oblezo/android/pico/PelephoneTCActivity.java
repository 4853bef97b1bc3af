/*
 * Fetches popup text for the stored Pelephone username and shows it. onCreate registers this
 * activity as the login handler's listener, shows progress and calls runGetPopup. onGetPopupResult
 * hides progress and either fills the text through TCScreen or shows a connection error with retry
 * and OK. The status and signing callbacks are left empty.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;

public class PelephoneTCActivity extends BaseToolbarActivity implements PelephoneLoginGuiListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.pelephone_tc);

		PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
		
		showProgressDialog();
		
		PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
	}
	
	/**
	 * Sets the text, aligns it to START on flagged RTL devices, and always hides the
	 * pelephone_tc_btn button.
	 */
	private void TCScreen(String text) {
        TextView tc = (TextView) findViewById(R.id.pelephone_tc_text);
        tc.setText(text);
        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            tc.setGravity(Gravity.START);
        }
        Button button = (Button) findViewById(R.id.pelephone_tc_btn);
        button.setVisibility(View.GONE);
	}

	@Override
	public void onSignPopupResult(PelephoneResultState result, int status) {
	}

	@Override
	public void onGetPopupResult(CmmsApiGetPopupResponse result, int status) {
		
		hideProgressDialog();
		
		// A null response counts as a failure. A retry shows progress again and repeats the
		// request for the same username.
		if (result != null) {
			TCScreen(result.popupText);
		} else {
			ErrorButtonCallBack buttonCallBack = new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
				}
	
				@Override
	            public void onOkClick() {
					// OK finishes the activity only when the base class handler is not null.
					if (handler != null) {
						handler.post(new Runnable() {
							 @Override
				              public void run() {
							
								finish();
							 }
						});
					}
				}
				
			};		
			PaltelErrorAndMessageHandler.handleConnectionError(this, buttonCallBack, getString(R.string.connection_error_message), "");
		}
	}

	@Override
	public void onUpdateClientStatusResult(PelephoneResultState result, int status) {
	}

	@Override
	public void onGetClientStatusResult(int result, int status) {
	}


}
