/*
 * Acknowledges an opened push message by POSTing to the ack URL resource with the URL-encoded
 * message id appended. Each call runs on a new thread, so the caller never waits on the network.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the Bezeq message server: a commercial push message that was opened is acknowledged
 * with its id (POST to bezeq_push_ack_url followed by the id).
 */
public class BezeqServerManager {

	private static final String TAG = "BezeqServerManager";
	private static BezeqServerManager instance;

	public static synchronized BezeqServerManager getInstance() {
		if (instance == null) {
			instance = new BezeqServerManager();
		}
		return instance;
	}

	public void sendPushMessageAckThread(final String messageId) {
		// A null id sends nothing.
		if (messageId == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				// Any failure, whether from encoding, the URL or the connection, is only logged;
				// there is no retry.
				try {
					String address = AndroidAdapter.getContext().getString(R.string.bezeq_push_ack_url)
							+ URLEncoder.encode(messageId, "UTF-8");
					connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setRequestMethod("POST");
					connection.connect();
					// getResponseCode completes the request and reads the status, which is only
					// logged.
					Log.d(TAG, "push message ack: " + connection.getResponseCode());
				} catch (Exception e) {
					Log.e(TAG, "push message ack failed", e);
				} finally {
					// disconnect runs on every path once a connection was opened.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}, "BezeqPushAck").start();
	}
}
