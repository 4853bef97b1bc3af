/*
 * Fetches the user's ring-leader groups from a server once per process, replaces the local group
 * and account tables with the result, and then serves those tables back as lists. syncWithServer
 * reads the server address and DID from CMS attributes, requests the group list on a background
 * thread, and hands the JSON body to parseResponse. getGroups and getRows read only the local
 * tables, so they return whatever the last successful sync stored.
 */
package com.oblezo.android.pico.ringleader;

import com.ixlator.android.cmmsclient.http.AcceptAllTrustManager;
import com.google.gson.Gson;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class RingLeaderManager {
	public static final String TAG = "RingLeaderManager";
	/**
	 * Set on the first syncWithServer call and never cleared, so later calls return at once even
	 * if the first call was disabled or failed.
	 */
	private static boolean synced = false;

	public static List<RingLeaderGroup> getGroups() {
		List<RingLeaderGroup> list = RingLeaderGroupsTable.getInstance().getGroups();
		for (RingLeaderGroup g : list) {
			g.initAccounts();
		}
		return list;
	}

	/**
	 * Flattens groups and accounts into one list with each group followed by its own accounts, for
	 * example G1, A1, A2, G2, A3.
	 */
	public static List<RingLeaderRow> getRows() {
		List<RingLeaderGroup> list = RingLeaderGroupsTable.getInstance().getGroups();
		ArrayList<RingLeaderRow> rows = new ArrayList<RingLeaderRow>();
		for (RingLeaderGroup g : list) {
			rows.add(g);
			g.initAccounts();
			rows.addAll(g.getAccounts());
		}
		return rows;
	}

	public static void syncWithServer() {
		if (synced) {
			return;
		}
		synced = true;
		if (!isEnabled()) {
			Log.d(TAG, "ring leader disalbed");
			return;
		}
		Log.d(TAG, "sync With Server");

		// Network work runs on a new thread, and failures there are only logged and never reach
		// the caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String serverUrl = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_ADDRESS);
					String did = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_DID);
					if (did != null) {
						Prefs2.setString(Prefs2.PF.RING_LEADER_DID, did);
					}
					String extension = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_EXTENSION);
					if (extension != null) {
						Prefs2.setString(Prefs2.PF.RING_LEADER_EXTENSION, extension);
					}
					// With server address S and DID 42 this is S/getGroupListByUserId/42; a
					// missing DID ends up as the text null in the path.
					String link = serverUrl + "/getGroupListByUserId/" + did;
					HttpURLConnection connection = getConnection(link);
					connection.setRequestMethod("GET");
					Log.d(TAG, "connect " + link);
					connection.connect();
					Log.d(TAG, "connected");
					try {
						parseResponse(readStream(connection.getInputStream()));
					} catch (IOException e) {
						// HttpURLConnection throws from getInputStream for error status codes, so
						// the error body and status are read and logged instead, and the tables
						// are left untouched.
						String errorResponse = readStream(connection.getErrorStream());
						Log.d(TAG, "ERROR:" + connection.getResponseCode() + ", " + errorResponse);
					}
				} catch (Throwable t) {
					Log.e(TAG, "ring leader error", t);
				}

			}
		}).start();
	}

	private static void parseResponse(String response) {
		Log.d(TAG, "response: " + response);
		RingLeaderGroup[] groups = new Gson().fromJson(response, RingLeaderGroup[].class);
		// Both tables are cleared only after the JSON has parsed, so a malformed body leaves the
		// old data in place.
		RingLeaderGroupsTable.getInstance().clearAll();
		RingLeaderAccountsTable.getInstance().clearAll();
		for (RingLeaderGroup g : groups) {
			// Gson fills each group's account list straight from the JSON, so initAccounts is not
			// needed here; each account gets its group name so initAccounts can find it later.
			for (RingLeaderAccount a : g.getAccounts()) {
				a.setGroup(g.getName());
				RingLeaderAccountsTable.getInstance().insert(a);
			}
			RingLeaderGroupsTable.getInstance().insert(g);
		}
		Log.d(TAG, "parseResponse successful");
	}

	private static HttpURLConnection getConnection(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		if (PicoUtils.getStringBoolean(R.string.cs_trust_all_certificates)) {
			if (connection instanceof HttpsURLConnection) {
				try {
					SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
					((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
					Log.d(TAG, "cs_trust_all_certificates");
				} catch (KeyManagementException e1) {
					e1.printStackTrace();
				} catch (NoSuchAlgorithmException e2) {
					e2.printStackTrace();
				}
			}
		}
		return connection;
	}

	private static String readStream(InputStream inputStream) {
		if (inputStream == null) {
			// A missing stream yields an empty string rather than null.
			Log.d(TAG, "InputStream null");
			return "";
		}
		BufferedReader reader = null;
		StringBuffer buffer = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the body are dropped.
				buffer.append(line);
			}
		} catch (IOException e) {
			// return whatever was read so far
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return buffer.toString();
	}

	public static boolean isEnabled() {
		return PicoUtils.getStringBoolean(R.string.ring_leader_enable);
	}
}
