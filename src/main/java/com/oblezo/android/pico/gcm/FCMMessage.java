/*
 * Copies the sender and data payload of a RemoteMessage into its own map, so the message can be
 * passed on as a Serializable object and read by key.
 */
package com.oblezo.android.pico.gcm;

import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FCMMessage implements Serializable {

    private final Map<String, String> data = new HashMap<String, String>();
    private String from;

    public FCMMessage(RemoteMessage message) {
        this.from = message.getFrom();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
    }

    public String getString(String key) {
        return data.get(key);
    }

    public int getInt(String key) {
        // Integer.parseInt throws NumberFormatException when the key is absent (null) or its value
        // is not a decimal integer.
        return Integer.parseInt(data.get(key));
    }

    @Override
    public String toString() {
        return from + ": " + new JSONObject(data).toString();
    }
}
