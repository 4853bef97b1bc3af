/*
 * Copies five string fields out of an FCMMessage; isValid requires both action and messageId.
 */
package com.oblezo.android.pico.gcm.json;

import com.oblezo.android.pico.gcm.FCMMessage;

public class BezeqMessage {

  public String action;

  public String messageId;

  public String text;

  public String title;

  public String url;

  public BezeqMessage(FCMMessage fcmMessage) {
    try {
      action = fcmMessage.getString("action");
      messageId = fcmMessage.getString("messageId");
      text = fcmMessage.getString("text");
      title = fcmMessage.getString("title");
      url = fcmMessage.getString("url");

    } catch (Exception e) {
      // If any read throws, the trace is printed and that field and every field after it stay
      // null.
      e.printStackTrace();
    }
  }

  public boolean isValid() {
    return action != null && messageId != null;
  }
}
