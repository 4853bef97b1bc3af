/*
 * Shows the account balance and redeems 16-character vouchers. onCreate first shows the balance
 * cached in Prefs2, then runs UpdateBalanceTask to fetch a fresh one. The send button sets reedem
 * and runs the task again. The task calls CmmsApi.getBalance or CmmsApi.redeem depending on reedem
 * and keeps any server error code. Back on the UI thread it either shows an error dialog or
 * updates the label and the cache, and the progress dialog is hidden once it finishes.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Locale;

import org.json.JSONException;

public class TopUpAccountActivity extends BaseToolbarActivity {

	private EditText voucher;
	/**
	 * Read in doInBackground to choose between a balance query and a voucher redemption.
	 */
	private boolean reedem;

	private static final String TAG = "TopUpAccountActivity";
	private TextView tvbalance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.top_up_account);
		tvbalance = (TextView) findViewById(R.id.balance);
		voucher = (EditText) findViewById(R.id.et);
		final Button btn = (Button) findViewById(R.id.btn);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressDialog();
				reedem = true;
				new UpdateBalanceTask().execute();
			}
		});

		// Add the Textwatcher
		btn.setEnabled(false);

		voucher.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only a length of exactly 16 enables the button; 15 or 17 characters disable it
				// again.
				boolean lengthOk = voucher.getText().toString().length() == 16;
				if (lengthOk) {
					btn.setEnabled(true);
				} else {
					btn.setEnabled(false);
				}

			}

		});

		String tempbal = Prefs2.getString(Prefs2.PF.BALANCE_AMOUNT);
		String tempsym = Prefs2.getString(Prefs2.PF.BALANCE_SYMBOL);
		// The cached label reads "label amount, symbol" until the task replaces it with fresh
		// values.
		tvbalance.setText(getString(R.string.top_up_account_balance) + " " + tempbal + ", " + tempsym);

		showProgressDialog();

		new UpdateBalanceTask().execute();

	}

	private class UpdateBalanceTask extends AsyncTask<Void, Void, Void> {

		private String errorMessage;
		private int errorCode;
		/**
		 * Stays null when the server call throws, and onPostExecute treats that as failure.
		 */
		CmmsApiBalanceInformation cbr;

		protected void onPreExecute(Void result) {
			super.onPreExecute();
			showProgressDialog();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// errorCode picks the message: codes 50 to 57 map to specific strings, and any other
			// value, including 0 when no error body was read, gets the generic error message.
			if (cbr == null) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						dialog.cancel();
					}
				};
				String error = getString(R.string.top_up_account_error_title);
				switch (errorCode) {
				case 50:
					errorMessage = getString(R.string.top_up_account_digit_validation_failed);
					break;
				case 51:
					errorMessage = getString(R.string.top_up_account_no_user_id_found);
					break;
				case 52:
					errorMessage = getString(R.string.top_up_account_cash_voucher_not_found);
					break;
				case 53:
					errorMessage = getString(R.string.top_up_account_flash_voucher_can_only_recharge_prepaid_account);
					break;
				case 54:
					errorMessage = getString(R.string.top_up_account_cant_find_account);
					break;
				case 55:
					errorMessage = getString(R.string.top_up_account_submission_request_failed);
					break;
				case 56:
					errorMessage = getString(R.string.top_up_account_authentication_failed);
					break;
				case 57:
					errorMessage = getString(R.string.top_up_account_cash_voucher_already_redeemed);
					break;
				default:
					errorMessage = getString(R.string.top_up_account_error_message);
					break;
				}
				GUIUtils.createAlertDialog(TopUpAccountActivity.this, error, errorMessage, buttonListener,
						getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
			} else {
				double balanceValue = cbr.getBalance();
				String balanceSymbol = cbr.getDisplayName();
				String code = cbr.getCode();
				// Without a display name, the code becomes the region of a Locale with no
				// language, whose display name is a country name; "DE" in an English locale gives
				// "Germany".
				if (balanceSymbol == null || balanceSymbol.isEmpty()) {
					// no symbol given, fall back to the locale of the code
					String countryCode = cbr.getCode();
					Locale locale = new Locale("", countryCode);
					// get the display name
					balanceSymbol = locale.getDisplayName();
				}

				tvbalance.setText(TopUpAccountActivity.this.getString(R.string.top_up_account_balance) + " "
						+ balanceValue + ", " + balanceSymbol);

				// Stored in the double's string form, so 10 becomes "10.0"; onCreate shows it on
				// the next visit.
				Prefs2.setString(Prefs2.PF.BALANCE_AMOUNT, balanceValue + "");
				Prefs2.setString(Prefs2.PF.BALANCE_SYMBOL, balanceSymbol);

				// Only a redemption adds the dialog that reports the recharged amount.
				if (reedem) {
					// Show voucher added
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					};
					String msg = cbr.getRechargeValue() + " " + getString(R.string.top_up_account_add_money_message);
					GUIUtils.createAlertDialog(TopUpAccountActivity.this, null, msg, buttonListener,
							getString(R.string.ok_button), null, null, -1);
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!reedem) {
					cbr = CmmsApi.getBalance();
				} else {
					String code = voucher.getText().toString();
					cbr = CmmsApi.redeem("VOUCHER", code);
				}
			} catch (JsonManagerException e) {
				// errorCode and errorMessage are read from the error body when it is present; a
				// missing body or field leaves errorCode at 0.
				try {
					if (e.getBody() != null) {
						errorMessage = e.getBody().getString("errorMessage");
						errorCode = e.getBody().getInt("errorCode");
					}
				} catch (JSONException ex) {
				}
			}

			return null;
		}

	}

	@Override
	protected void onDestroy() {
		// Dismissing the progress dialog here keeps it from outliving the screen.
		hideProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		hideProgressDialog();
		super.onPause();
	}

}
