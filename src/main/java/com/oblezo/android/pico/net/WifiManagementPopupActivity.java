package com.oblezo.android.pico.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Asks the user whether the app may use a Wi-Fi network on which registration failed
 * ("POPUP_NETWORK_ITEM"). Allowing frees the network; declining keeps it disabled; no answer
 * within the popup duration leaves it blocked until asked again.
 */
public class WifiManagementPopupActivity extends Activity {

	private static final String TAG = "WifiManagementPopupActivity";

	private AlertDialog dialog;
	private final Handler handler = new Handler();

	/**
	 * Asks whether to clear every blocked network, from the settings.
	 */
	public static void settingsResetPopup(Context context) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WifiManagmentManager.getInstance().reset();
				WifiManagmentManager.getInstance().removeNotifications();
				dialog.cancel();
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		GUIUtils.createAlertDialog(context, context.getString(R.string.clear_hotspots_popup_title),
				context.getString(R.string.clear_hotspots_popup_title), cancel,
				context.getString(R.string.cancel_button), ok, context.getString(R.string.ok_button),
				BaseToolbarActivity.getPopUpIcon());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WifiManagmentItem item = (WifiManagmentItem) getIntent().getSerializableExtra("POPUP_NETWORK_ITEM");
		if (item == null) {
			finish();
			return;
		}
		Log.d(TAG, "popup for " + item);
		dialog = new AlertDialog.Builder(this)
				.setTitle(WifiManagmentManager.fixString(item, R.string.notification_hotspot_declined_title))
				.setMessage(WifiManagmentManager.fixString(item, R.string.notification_hotspot_allowed_msg))
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						WifiManagmentManager manager = WifiManagmentManager.getInstance();
						manager.setState(item.getNetworkId(), WifiManagmentItem.State.ALLOWED);
						WifiManager wifiManager = manager.getWifiManager();
						if (wifiManager != null && item.getNetworkId() >= 0) {
							wifiManager.enableNetwork(item.getNetworkId(), false);
						}
						finish();
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						WifiManagmentManager.getInstance().setState(item.getNetworkId(), WifiManagmentItem.State.DECLINED);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						finish();
					}
				})
				.create();
		dialog.show();
		// Unanswered, the network stays in its blocked default state.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					finish();
				}
			}
		}, WifiManagmentManager.getInstance().getPopupDuration());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
