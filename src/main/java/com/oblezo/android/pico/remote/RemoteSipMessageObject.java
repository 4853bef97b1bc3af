/*
 * Holds the fields parsed from a remote-control message as plain settable values with no
 * validation. Any field that is not set stays null, and whether a request type or a response type
 * is present depends on the message type.
 */
package com.oblezo.android.pico.remote;

/**
 * A remote-control SIP MESSAGE read from its headers: which action it asks for, the phone number
 * it is about, and the kind of call requested or the answer given.
 */
public class RemoteSipMessageObject {

	public enum RemoteSipRequestType {
		WITH_VIDEO, WITHOUT_VIDEO
	}

	public enum RemoteSipResponseType {
		ACCEPT, ACCEPT_WITH_VIDEO, REJECT
	}

	/**
	 * Typed by RemoteClientManager's enum; it stays null until a parser sets it.
	 */
	private RemoteClientManager.RemoteSipMessageType mssageType;
	private String phoneNumber;
	private RemoteSipRequestType requestType;
	private RemoteSipResponseType responseType;

	public RemoteClientManager.RemoteSipMessageType getMssageType() {
		return mssageType;
	}

	public void setMssageType(RemoteClientManager.RemoteSipMessageType mssageType) {
		this.mssageType = mssageType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public RemoteSipRequestType getRequestTypeType() {
		return requestType;
	}

	public void setRequestType(RemoteSipRequestType requestType) {
		this.requestType = requestType;
	}

	public RemoteSipResponseType getResponseType() {
		return responseType;
	}

	/**
	 * Despite its name, this sets responseType; it is the only setter for the answer.
	 */
	public void setResultType(RemoteSipResponseType responseType) {
		this.responseType = responseType;
	}
}
