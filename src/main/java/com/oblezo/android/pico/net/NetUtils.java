package com.oblezo.android.pico.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.List;

/**
 * Wi-Fi helpers: the configuration of the network the device is on, and its kind of security.
 */
public class NetUtils {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	/**
	 * The saved configuration of the current Wi-Fi network, or null when not on Wi-Fi.
	 */
	public static WifiConfiguration getCurrentWifiConfiguration() {
		WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getNetworkId() < 0) {
			return null;
		}
		List<WifiConfiguration> configurations;
		try {
			configurations = wifiManager.getConfiguredNetworks();
		} catch (SecurityException e) {
			return null;
		}
		if (configurations != null) {
			for (WifiConfiguration configuration : configurations) {
				if (configuration.networkId == info.getNetworkId()) {
					return configuration;
				}
			}
		}
		return null;
	}

	/**
	 * SECURITY_NONE for an open network, else the kind of key it uses.
	 */
	public static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		return (config.wepKeys != null && config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}
}
