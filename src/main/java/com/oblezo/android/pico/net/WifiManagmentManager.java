/*
 * Tracks Wi-Fi networks on which SIP registration fails, blocks them for a while and keeps their
 * state in one preference string. After a network change, startNetworkChangedTimer records the
 * current SSID and waits a configured delay, while setResponse stores registration results for
 * that SSID. If no valid result arrives, blockCurrentNetwork acts on the network: a new one is
 * disabled, gets a re-enable alarm and a popup, and a known one is handled by its stored state.
 * During calls on mobile data Wi-Fi is switched off and turned back on at call end. The
 * singleton's list, pending popup and response are shared between callers and the timer thread.
 */
package com.oblezo.android.pico.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.net.WifiManagmentItem.State;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.network.NetworkUtils.ConnectionState;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiManagmentManager {
	private static final String NETWORK_ID = "NETWORK_ID";
	private static final String TAG = "WifiManagmentManager";
	public static final String BLOCK_ALARM_ID = "BLOCK_ALARM_ID";
	private static WifiManagmentManager instance;
	public List<WifiManagmentItem> networks = new ArrayList<WifiManagmentItem>();
	private boolean checkValidation = true;
	private static long popupDuration;
	private static long registerTimerDelay;
	private Timer registerTimer;
	private WifiManagmentItem networkPopup;
	private boolean callOn3g;
	private String currentNetwork;
	private long popupTime;
	private boolean restoreWifi;
	private Response response;
	private static final int NOTIFICATION_ID_ALLOW = 551;
	private static final int NOTIFICATION_ID_DECLINED = 552;

	/**
	 * Registration outcome with its SIP response. isValid rejects reason 2 or 6, a missing
	 * response, or status 504, so reason 0 with a 200 response counts as valid and a 504 with any
	 * reason does not.
	 */
	private static class Response {
		int reason;
		SipResponse response;

		public Response(int reason, SipResponse response) {
			this.reason = reason;
			this.response = response;
		}

		public boolean isValid() {
			if (reason == 2 || reason == 6 || response == null || response.getStatusCode() == 504) {
				if (response != null) {
					Log.d(TAG, "server timeout. " + reason);
				} else {
					Log.d(TAG, "no sipresponse. " + reason);
				}
				return false;
			}

			return true;
		}

	}

	/**
	 * The order matters here. refresh reads the timings before anything uses them, load fills the
	 * list from preferences, and removeDepricated then re-enables expired entries and saves.
	 */
	private WifiManagmentManager() {
		refresh();
		load();
		removeDepricated();
		currentNetwork = getCurrentNetwork();
		Log.d(TAG, "set current network: " + currentNetwork);
	}

	/**
	 * Created on the first call and reused afterwards, so the list loaded from preferences is
	 * shared by every caller.
	 */
	public static WifiManagmentManager getInstance() {
		if (instance == null) {
			instance = new WifiManagmentManager();
		}
		return instance;
	}

	public void refresh() {
		setPopupDuration();
		setRegisterTimerDelay();
	}

	public void setRegisterTimerDelay() {
		int timeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_CHECK_REGISTER_DELAY);
		Log.d(TAG, "registerTimerDelay: " + timeout + " seconds");
		// Converts seconds to milliseconds, so 30 becomes 30000. Zero or less makes
		// startNetworkChangedTimer return without starting a timer.
		registerTimerDelay = timeout * 1000;
	}

	public void setPopupDuration() {
		int duration = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_POPUP_DURATION);
		// A configured value of zero or less falls back to the resource string, which must parse
		// as an integer.
		if (duration <= 0) {
			duration = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.wifi_managment_popup_duration));
		}
		Log.d(TAG, "popup duration: " + duration + " seconds");
		popupDuration = duration * 1000;
	}

	public long getPopupDuration() {
		return popupDuration;
	}

	/**
	 * Handles the alarm set by setBlockAlarm. A missing extra gives -1 and fails isNetworkValid,
	 * so nothing happens. Otherwise the network is re-enabled and its first matching item removed,
	 * so it counts as new the next time it is blocked.
	 */
	public void handleAlarmIntent(Intent intent) {
		int networkId = intent.getIntExtra(NETWORK_ID, -1);
		if (isNetworkValid(networkId)) {
			Log.d(TAG, "free network: " + networkId);
			WifiManager wifiManager = getWifiManager();
			if (wifiManager != null) {
				enableNetwork(wifiManager, networkId);
				for (WifiManagmentItem i : networks) {
					if (i.getNetworkId() == networkId) {
						Log.d(TAG, "removeNetwork: " + networkId);
						removeNetwork(i);
						break;
					}
				}

			}
		}
	}

	/**
	 * Returns the stored state of an item with the same id and leaves that item unchanged. Null
	 * means the item was new and has been added and saved.
	 */
	private WifiManagmentItem.State addNetwork(WifiManagmentItem network) {
		for (WifiManagmentItem i : networks) {
			if (i.getNetworkId() == network.getNetworkId()) {
				return i.getState();
			}
		}
		// new network
		networks.add(network);
		save();
		return null;
	}

	/**
	 * Updates only the first item with this id. An unknown id is silently ignored.
	 */
	public void setState(int networkId, State state) {
		for (WifiManagmentItem i : networks) {
			if (i.getNetworkId() == networkId) {
				i.setState(state);
				save();
				return;
			}
		}
	}

	private void removeNetwork(WifiManagmentItem network) {
		networks.remove(network);
		save();
	}

	private void removeDepricated() {
		WifiManager wifiManager = getWifiManager();
		// Walks backwards so removing by index does not skip the element that shifts into the
		// freed slot.
		for (int i = networks.size() - 1; i >= 0; i--) {
			WifiManagmentItem network = networks.get(i);
			if (network.isDepricated()) {
				enableNetwork(wifiManager, network.getNetworkId());
				networks.remove(i);
			}
		}
		// Saves even when nothing was removed.
		save();
	}

	/**
	 * Does nothing unless the feature is enabled, the connection has a non-empty SSID and the
	 * network id is non-negative.
	 */
	public void blockCurrentNetwork() {
		if (!isEnable())
			return;
		WifiManager wifiManager = getWifiManager();
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				int networkId = wifiInfo.getNetworkId();
				String ssid = wifiInfo.getSSID();
				if (ssid != null && !ssid.equals("")) {
					WifiManagmentItem net = new WifiManagmentItem(networkId, ssid);
					if (isNetworkValid(networkId)) {
						State state = addNetwork(net);
						Log.d(TAG, "current network: networkId: "
								+ networkId + ", ssid: " + ssid + ", state: "
								+ state);

						// A first failure on this network disables it, schedules the alarm that
						// frees it and asks the user.
						if (state == null) { // new network
							wifiManager.disableNetwork(networkId);
							setBlockAlarm(net);
							setPopup(net);
						} else {// already have that network
							switch (state) {
							case ALLOWED:
								setWarningAllowedNotification(net);
								break;
							case DECLINED:
								wifiManager.disableNetwork(networkId);
								setWarningDeclinedNotification(net);
								break;

							// Only asks the user again. The network is not disabled in this
							// branch.
							case DEFAULT_DECLINED:
								setPopup(net);
								break;
							}
						}
					} else {
						Log.d(TAG, "no network id");
					}
				}
			}
		}
	}

	public WifiManager getWifiManager() {
		Context context = AndroidAdapter.getContext();
		ConnectivityManager cMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private void setBlockAlarm(WifiManagmentItem n) {
		Context context = AndroidAdapter.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NetworkBlackListReceiver.class);
		// The data URI differs per network id, so pending intents for different networks are not
		// treated as equal despite sharing request code 0. FLAG_CANCEL_CURRENT replaces an earlier
		// alarm for the same network.
		intent.setData(Uri.parse(BLOCK_ALARM_ID + n.getNetworkId()));
		intent.putExtra(NETWORK_ID, n.getNetworkId());
		// Fires at the current time plus the item's duration and wakes the device.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + n.getDuration(), PendingIntent
						.getBroadcast(context, 0, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * Joins each item's string form with "@", so two items become "a@b" and an empty list is
	 * stored as "". load splits on "@", so an item's string must not contain it.
	 */
	private void save() {
		String networksList = "";
		for (WifiManagmentItem n : networks) {
			networksList += n.toString() + "@";
		}
		if (!networks.isEmpty()) {
			networksList = networksList.substring(0, networksList.length() - 1);
		}
		Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, networksList);
	}

	private void load() {
		// Clears first, so load replaces the list rather than appending to it.
		networks.clear();
		String networksList = Prefs2.getString(Prefs2.PF.BLOCKED_NETWORKS);
		if (networksList != null && !networksList.equals("")) {
			String network[] = networksList.split("@");
			for (int i = 0; i < network.length; i++) {
				networks.add(new WifiManagmentItem(network[i]));
			}
		}
	}

	/**
	 * Re-enables every stored network when a Wi-Fi manager exists, but empties the list and the
	 * preference in either case.
	 */
	public void reset() {
		WifiManager wifiManager = getWifiManager();
		if (wifiManager != null) {
			for (WifiManagmentItem n : networks) {
				Log.d(TAG, "clear: " + n.getSsid() + " " + n.getNetworkId());
				enableNetwork(wifiManager, n.getNetworkId());
				n.setState(State.ALLOWED);
			}
		}
		networks.clear();
		Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, "");
	}

	private void setWarningAllowedNotification(WifiManagmentItem item) {
		String title = fixString(item, R.string.notification_hotspot_allowed_title);
		String msg = fixString(item, R.string.notification_hotspot_allowed_msg);
		NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_ALLOW);
	}

	private void setWarningDeclinedNotification(WifiManagmentItem text) {
		String title = fixString(text, R.string.notification_hotspot_declined_title);
		String msg = fixString(text, R.string.notification_hotspot_declined_msg);
		NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_ALLOW);
	}

	public void removeNotifications() {
		NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_ALLOW);
		NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_DECLINED);
	}

	private void disableWifi() {
		// Acts only when set3Gstate found the call on mobile data.
		if (callOn3g) {
			Log.d(TAG, "disableWifi");
			WifiManager mgr = getWifiManager();
			// Uses OR so that a second call made while Wi-Fi is already off keeps the earlier "was
			// on" flag. This lets onEndCall still restore Wi-Fi.
			restoreWifi = restoreWifi || mgr.isWifiEnabled();
			mgr.setWifiEnabled(false);
			callOn3g = true;
		} else {
			Log.d(TAG, "no disableWifi");
		}
	}

	private void enableWifi() {
		Log.d(TAG, "enableWifi");
		WifiManager mgr = getWifiManager();
		mgr.setWifiEnabled(true);
	}

	public boolean isEnable() {
		return CmsAttributeWrapper.getInstance().getBoolean(
				CmsCmmsAttribute.WIFI_MANAGMENT_ENABLED);
	}

	private void setPopup(WifiManagmentItem ni) {
		// Five-second debounce: if a popup opened at time 0, a request at 3000 ms is logged and
		// dropped, not kept as pending.
		if (System.currentTimeMillis() - popupTime > 5000) {
			// In the background, when the resource flag is false, the item is kept in networkPopup
			// for checkForPopup. popupTime is not updated in that case.
			if (!PicoUtils
					.getStringBoolean(R.string.wifi_managment_popup_background_enable)
					&& PhApp.getCurrentActivity() == null) {
				Log.d(TAG, "app on background - no popup: " + ni);
				networkPopup = ni;
				return;
			}
			popupTime = System.currentTimeMillis();
			networkPopup = null;
			Intent in = new Intent(AndroidAdapter.getContext(),
					WifiManagementPopupActivity.class);
			in.putExtra("POPUP_NETWORK_ITEM", ni);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(in);
		} else {
			Log.d(TAG, "double popup");
		}
	}

	/**
	 * Replaces each literal "SSID" placeholder in the resource text with the item's SSID.
	 */
	public static String fixString(WifiManagmentItem network, int resId) {
		String s = AndroidAdapter.getContext().getString(resId);
		s = s.replace("SSID", network.getSsid());
		return s;
	}

	public void startNetworkChangedTimer() {
		if (registerTimerDelay <= 0) {
			return;
		}
		if (!isEnable()) {
			return;
		}
		// Cancelling the previous timer restarts the wait window on each network change.
		if (registerTimer != null) {
			registerTimer.cancel();
		}
		// While this is false, setResponse only stores results and the timer decides. Clearing
		// response drops results from the previous network.
		checkValidation = false;
		Log.d(TAG, "start Network Changed Timer");
		currentNetwork = getCurrentNetwork();
		Log.d(TAG, "set current network: " + currentNetwork);
		response = null;
		registerTimer = new Timer();
		registerTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread once the delay has passed.
				checkValidation = true;
				Log.d(TAG, "Timer finished");
				if (currentNetwork != null
						&& currentNetwork
								.equals(WifiManagmentManager.this.getCurrentNetwork())) {
					// Blocks when no result arrived during the window or the last one was invalid.
					if (response == null || !response.isValid()) {
						blockCurrentNetwork();
					}
				} else {
					Log.d(TAG, "not the same network");
				}
			}
		}, registerTimerDelay);
	}

	public void setResponse(int reason, SipResponse response) {
		if (!isEnable()) {
			return;
		}
		Log.d(TAG, "setResponse reason " + reason);
		// Results that come after the SSID changed are ignored. Outside the timer window an
		// invalid result blocks at once.
		if (currentNetwork != null
				&& currentNetwork.equals(getCurrentNetwork())) {
			this.response = new Response(reason, response);
			if (checkValidation) {
				if (!this.response.isValid()) {
					blockCurrentNetwork();
				}
			}

		} else {
			Log.d(TAG, "not the same network");
		}
	}

	public void onStartCall() {
		if (!isEnable()) {
			return;
		}
		Log.d(TAG, "onStartCall");
		set3Gstate();
		disableWifi();
	}

	private void set3Gstate() {
		ConnectionState state = NetworkUtils.getNetworkType((ConnectivityManager) AndroidAdapter
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		// True only when the active connection type is mobile.
		callOn3g = state == NetworkUtils.ConnectionState.MOBILE_NETWORK;
	}

	/**
	 * Works only while a call is active. Mobile state is rechecked only if not already known to be
	 * true.
	 */
	public void onDuringCall() {
		if (!isEnable()) {
			return;
		}
		if (MVPhoneCommands.isActiveCall()) {
			Log.d(TAG, "onDuringCall");
			if (!callOn3g) {
				set3Gstate();
			}
			disableWifi();
		}
	}

	public void onEndCall() {
		if (!isEnable()) {
			return;
		}
		Log.d(TAG, "onEndCall");
		// Turns Wi-Fi back on only if disableWifi found it enabled, then clears the flag.
		if (restoreWifi) {
			enableWifi();
			restoreWifi = false;
		}
	}

	public void checkForPopup() {
		if (!isEnable()) {
			return;
		}
		Log.d(TAG, "checkForPopup");
		// Drops a pending popup once the item reports it older than popupDuration. Otherwise it
		// retries, still subject to the five-second debounce.
		if (networkPopup != null && networkPopup.isPopupDepricated(popupDuration)) {
			Log.d(TAG, "isPopupDepricated: true, " + networkPopup);
			networkPopup = null;
		}
		if (networkPopup != null) {
			setPopup(networkPopup);
		}
	}

	private void enableNetwork(WifiManager wifiManager, int networkId) {
		if (isNetworkValid(networkId)) {
			// Passes false so the other configured networks are not disabled.
			wifiManager.enableNetwork(networkId, false);
		}
	}

	/**
	 * The SSID serves as the network identity when comparing before and after the timer. Returns
	 * null when there is no manager or connection info.
	 */
	private String getCurrentNetwork() {
		WifiManager wifiManager = getWifiManager();
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				wifiInfo.getNetworkId();
				return wifiInfo.getSSID();
			}
		}
		return null;
	}

	private boolean isNetworkValid(int networkId) {
		// Android reports -1 when there is no network id.
		return networkId >= 0;
	}

}
