/*
 * Shows a bare text view and fetches the balance from the CMMS API in the background, filling the
 * view when the fetch returns. A JSON failure is logged and becomes null, which shows the
 * connection error text. Currency and expiration are appended only when present.
 */
package com.oblezo.android.pico;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.mvutil.Log;

/**
 * Shows the account's balance as the CMMS server reports it.
 */
public class BalanceActivity extends BaseToolbarActivity {

	private static final String TAG = "BalanceActivity";

	private TextView balanceTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		balanceTv = new TextView(this);
		setContentView(balanceTv);
		showProgressDialog();
		new GetBalanceTask().execute();
	}

	private class GetBalanceTask extends AsyncTask<Void, Void, CmmsApiBalanceInformation> {

		@Override
		protected CmmsApiBalanceInformation doInBackground(Void... params) {
			try {
				return CmmsApi.getBalance();
			} catch (JsonManagerException e) {
				Log.e(TAG, "getBalance", e);
				// Only JsonManagerException is caught here; null carries the failure to
				// onPostExecute.
				return null;
			}
		}

		@Override
		protected void onPostExecute(CmmsApiBalanceInformation balance) {
			hideProgressDialog();
			if (balance == null) {
				balanceTv.setText(getString(R.string.connection_error_message));
				return;
			}
			// E.g. a balance of 12.5 with currency "EUR" and an expiration gives "label: 12.5
			// EUR", with the expiration on a second line.
			String text = getString(R.string.settings_balance) + ": " + balance.getBalance();
			if (balance.getCurrency() != null) {
				text += " " + balance.getCurrency();
			}
			if (balance.getExpiration() != null) {
				text += "\n" + balance.getExpiration();
			}
			balanceTv.setText(text);
		}
	}
}
