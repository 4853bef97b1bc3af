/*
 * Turns custom SIP headers into remote-control actions between a server account and a client
 * account, and builds the messages that go the other way. An incoming message goes through
 * handleSipMessage: getRemoteSipMessageObjectFromSipMessage reads the REMOTE_SIP_MESSAGE_TYPE
 * header and its data headers into a RemoteSipMessageObject, and executeRemoteSipMessageAction
 * then acts on it. A calling action opens the dial pad with a video call, an incoming request
 * shows a popup, and an incoming response goes to CallBackHandler. The three send methods write
 * the same header names that the parser reads. The destination account comes from
 * CmsAttributeWrapper: requests go to the client account and everything else goes to the server
 * account.
 */
package com.oblezo.android.pico.remote;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class RemoteClientManager {

	private static final String TAG = "RemoteClientManager";

	public static final String REMOTE_SIP_MESSAGE_TYPE = "REMOTE_SIP_MESSAGE_TYPE";

	/**
	 * Each constant's name is also the name of a SIP header that carries one payload field; sender
	 * and parser both use toString(), which for these enums returns the constant name.
	 */
	public static enum RemoteSipMessageData {
		REMOTE_SIP_MESSAGE_PHONE_NUMBER, REMOTE_SIP_MESSAGE_RESPONSE_TYPE, REMOTE_SIP_MESSAGE_REQUEST_TYPE
	};

	/**
	 * These names are sent as the body of the REMOTE_SIP_MESSAGE_TYPE header and parsed back with
	 * valueOf, so the body must match a constant name exactly, case included.
	 */
	public static enum RemoteSipMessageType {
		REMOTE_SIP_MESSAGE_CALLING_ACTION, REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION, REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION
	};

	/**
	 * Messages without the type header, or with headers that cannot be parsed, are logged and
	 * dropped and trigger no action.
	 */
	static public void handleSipMessage(SipMessage sipMessage) {
		RemoteSipMessageObject remoteSipMessageObject = getRemoteSipMessageObjectFromSipMessage(sipMessage);
		if (remoteSipMessageObject == null) {
			Log.d(TAG, "RemoteSipMessageObject wasn't found");
			return;
		}
		executeRemoteSipMessageAction(remoteSipMessageObject);
	}

	/**
	 * Expects an object filled by the parser for its own type: a request needs its request type
	 * and a response needs its response type.
	 */
	public static void executeRemoteSipMessageAction(RemoteSipMessageObject remoteSipMessageObject) {
		switch (remoteSipMessageObject.getMssageType()) {
			case REMOTE_SIP_MESSAGE_CALLING_ACTION:
				Log.d(TAG, "start remote video call");
				Bundle params = new Bundle();
				// The dial pad tab gets the sender's number under RemoteUID, and StartVideoCall
				// set to true.
				params.putString("RemoteUID", remoteSipMessageObject.getPhoneNumber());
				params.putBoolean("StartVideoCall", Boolean.TRUE);
				PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, params);
				break;
			case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
				Log.d(TAG, "show remote incoming call ");
				// Ringing stops and the keyguard is disabled before the popup starts;
				// sendIncomingResultRemoteSipMessage turns the keyguard back on once the answer is
				// sent.
				RingManager.stopMusic();
				Log.d(TAG, "not in call unloack phone");
				GUIUtils.disableKeyguard(AndroidAdapter.getContext());
				Intent intent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
				// NEW_TASK is needed because the activity is started from the adapter's context
				// rather than from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Any request type other than WITH_VIDEO, null included, selects the plain
				// incoming-call popup.
				intent.putExtra("popup_option", remoteSipMessageObject.getRequestTypeType() == RemoteSipMessageObject.RemoteSipRequestType.WITH_VIDEO ? PopUpActivity.PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO
						: PopUpActivity.PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL);
				AndroidAdapter.getContext().startActivity(intent);
				break;
			case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
				CallBackHandler.remoteSipMessageIncomingCallResultEvent(remoteSipMessageObject.getResponseType());
				break;
			default:
				break;
		}
	}

	/**
	 * Returns null in four cases: the type header is missing, its body names no constant, a data
	 * header the type needs is missing (getHeader gives null and getBody then throws), or a
	 * sub-type body is not a valid constant.
	 */
	static private RemoteSipMessageObject getRemoteSipMessageObjectFromSipMessage(SipMessage sipMessage) {
		String remoteSipMessageTypeString;
		SipHeader remoteSipMessageTypeHeader = sipMessage.getHeader(REMOTE_SIP_MESSAGE_TYPE, true);
		if (remoteSipMessageTypeHeader == null) {
			return null;
		}
		RemoteSipMessageObject result = new RemoteSipMessageObject();
		try {
			remoteSipMessageTypeString = remoteSipMessageTypeHeader.getBody();
			// For example, the body "REMOTE_SIP_MESSAGE_CALLING_ACTION" gives CALLING_ACTION,
			// while "calling" throws IllegalArgumentException; that is caught below and null is
			// returned.
			RemoteSipMessageType remoteSipMessageType = RemoteSipMessageType.valueOf(remoteSipMessageTypeString);
			switch (remoteSipMessageType) {
				case REMOTE_SIP_MESSAGE_CALLING_ACTION:
					result.setMssageType(remoteSipMessageType);
					result.setPhoneNumber(sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), true).getBody());
					break;
				case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
					result.setMssageType(remoteSipMessageType);
					result.setPhoneNumber(sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), true).getBody());
					// A request needs both the phone-number header and the request-type header;
					// the body of the request-type header must name a RemoteSipRequestType
					// constant.
					RemoteSipMessageObject.RemoteSipRequestType subType = RemoteSipMessageObject.RemoteSipRequestType.valueOf(sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(), true).getBody());
					result.setRequestType(subType);

					break;
				case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
					result.setMssageType(remoteSipMessageType);
					RemoteSipMessageObject.RemoteSipResponseType subTypeAnswer = RemoteSipMessageObject.RemoteSipResponseType.valueOf(sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(), true).getBody());
					result.setResultType(subTypeAnswer);
					break;
				// Any type without a case here produces no object, so it is treated like an
				// unknown message.
				default:
					return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "getRemoteSipMessageObjectFromSipMessage error: " + e);
			return null;
		}
		return result;
	}

	/**
	 * Sends the local answer to the server account as a type header plus a response-type header,
	 * then turns the keyguard back on, since showing the incoming popup had disabled it.
	 */
	static public void sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType result) {
		String destination = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);

		List<SipHeader> headers = new ArrayList<SipHeader>();
		headers.add(new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION.toString()));
		headers.add(new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(), result.toString()));

		MVPhoneCommands.sendMessage(destination, "".getBytes(), "text/plain", headers);
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());

	}

	/**
	 * Sent to the client account with three headers, exactly the ones the parser's request branch
	 * reads on the other side.
	 */
	static public void sendIncomingRequestRemoteSipMessage(String phoneNumber, RemoteSipMessageObject.RemoteSipRequestType remoteSipRequestType) {
		String destination = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_CLIENT);

		List<SipHeader> headers = new ArrayList<SipHeader>();
		headers.add(new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION.toString()));
		headers.add(new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(), remoteSipRequestType.toString()));
		headers.add(new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), phoneNumber));

		MVPhoneCommands.sendMessage(destination, "".getBytes(), "text/plain", headers);

	}

	/**
	 * Sent to the server account; on receipt, the other side opens the dial pad and starts a video
	 * call to the given address.
	 */
	static public void sendCallingRemoteSipMessageAction(String pico2PicoAddress) {
		String destination = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		List<SipHeader> headers = new ArrayList<SipHeader>();
		headers.add(new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_CALLING_ACTION.toString()));
		headers.add(new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), pico2PicoAddress));

		MVPhoneCommands.sendMessage(destination, "".getBytes(), "text/plain", headers);
	}
}
