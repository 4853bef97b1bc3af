/*
 * A mutable holder for one received message, filled either from a platform SmsMessage or field by
 * field through the setters.
 */
package com.oblezo.android.pico.sms;

import android.telephony.SmsMessage;

/**
 * One received SMS: the sender, the text and the time (milliseconds since 1970, as text), read
 * from a delivered PDU or from the inbox.
 */
public class IncomingSmsMessage {

    private String address;
    private String body;
    private String date;

    public IncomingSmsMessage() {
    }

    public IncomingSmsMessage(SmsMessage message) {
        this.address = message.getOriginatingAddress();
        this.body = message.getMessageBody();
        // The timestamp is kept as its decimal string, so 1000 ms becomes "1000", and readers must
        // parse it back before comparing times.
        this.date = String.valueOf(message.getTimestampMillis());
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
