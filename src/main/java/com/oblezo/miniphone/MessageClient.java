/*
 * Sends one out-of-dialog SIP request, such as MESSAGE or PUBLISH, in a client transaction and
 * reports its outcome to a MessageClientCallback along with the user data stored in the
 * transaction. Provisional responses are ignored, final responses are reported, and timeouts or
 * transport errors are reported as 408 with no response. The first 401 or 407 is answered once by
 * resending the request with digest credentials for the challenged realm; sendFirstTime then turns
 * false, so a second challenge is reported like any other final response.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageClient implements ClientTransactionCallbacks {

	// ----------------------- interface MessageClientCallback
	public interface MessageClientCallback {

		/** 
		 * Reports SIP response processed by MessageClient.
		 * 
		 * @param status is SIP response status code.
		 * @param userData is user data used to sending of this message. 
		 * @param response is SIP reponse, or <code>null</code> on timeout
		 *        or transport error.
		 */
		void messageResponse(int status, Object userData, SipResponse response);
	} // MessageClientCallback

	// ----------------------- CLASS VARS
	static final Logger log = LoggerFactory.getLogger("MfSendMsg");
	/**
	 * Shared by every instance to pick the starting CSeq of new requests.
	 */
	static final Random random = new Random();

	// ----------------------- INSTANCE variables
	Account account;
	/**
	 * When true, a 401 or 407 is reported to the callback instead of being retried.
	 */
	boolean isClosed;
	boolean sendFirstTime = true;
	MessageClientCallback callback;
	/**
	 * Replaced by the retry's transaction when the request is resent with authorization.
	 */
	ClientTransaction transaction;

	// -----------------------
	/**
	 * Sends request that must be processed as message (publish or out of dialog
	 * message).
	 */
	public MessageClient(Account account, SipRequest message, Object userData,
			MessageClientCallback callback) throws SipException {
		this.account = account;
		this.callback = callback;
		// Account headers are added before the transaction is created, so they are part of the
		// request the transaction sends.
		account.insertAdditionalHeadersToMessage(message.getMethod(), message);
		transaction = ClientTransaction.create(message,
				account.usePreconfRoutes(message), this, false, userData);
		transaction.startInitialRequestTransmission();
	}

	/** Sends SIP MESSAGE request to specified destination. */
	public MessageClient(Account account, String destination, byte[] data,
			String contentType, Object userData,
			MessageClientCallback callback) throws SipException {
		this(account, createMessage(account, "MESSAGE", destination, data,
				contentType), userData, callback);
	}

	/** Create SIP request with given method from account to specified destination. */
	public static SipRequest createMessage(Account account, String method,
			String destination, byte[] data, String contentType)
			throws SipException {
		SipRequest msg = new SipRequest();
		msg.setMethod(method);
		// Request-URI and To both come from the destination resolved against the account.
		NameAddress dest = MiniphoneUtils.getCallAddressNA(destination, account);
		msg.setRequestURL(dest.getAddress());
		msg.setTo(new To(dest));

		// From is a sip URL of the account's user and domain with its display name; a fresh From
		// tag and Call-ID are generated for every request.
		SipURL frm = new SipURL(account.getDomain());
		frm.setProtocol("sip");
		frm.setUserName(account.getUserName());
		NameAddress fromNA = new NameAddress(account.getDisplayName(), frm);
		From from = new From(fromNA);
		from.setTag(MiniphoneUtils.generateTag());
		msg.setFrom(from);
		msg.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
		// The starting CSeq lies between 10 and 9999 inclusive, since nextInt(9990) yields 0 to
		// 9989.
		msg.setCSeq(new CSeq(10 + random.nextInt(9990), method));
		msg.setUserAgent(Phone.getUserAgent());

		// With null data the request has no body and no Content-Length is set here.
		if (data != null) {
			msg.setBody(data, contentType);
			msg.setContentLength(data.length);
		}
		return msg;
	}

	// ----------------------- implementation of ClientTransactionCallbacks
	@Override
	public void proceedingTimeout(ClientTransaction ct) {
		// Reported exactly like a response timeout.
		responseTimeout(ct);
	}

	@Override
	public void responseTimeout(ClientTransaction ct) {
		log.warn("proxy response timeout");
		if (callback != null) {
			// A timeout is reported with status 408 and a null response.
			callback.messageResponse(408, ct.getUserData(), null);
		}
	}

	@Override
	public void transportError(ClientTransaction ct, Throwable cause) {
		log.warn("proxy transport error" + cause);
		if (callback != null) {
			callback.messageResponse(408, ct.getUserData(), null);
		}
	}

	@Override
	public void response(ClientTransaction ct, SipResponse response,
			TransportInfo ti) {
		SipRequest original = ct.getInitialRequest();

		int status = response.getStatusCode();

		// 1xx responses are not reported
		if (status < 200) {
			return;
		}

		// 2xx is reported once
		if (response.isStatusCode2xx()) {
			if (callback != null) {
				callback.messageResponse(status, ct.getUserData(), response);
			}
			return;
		}

		// first 401/407 is answered by resending with authorization
		if ((status == 401 || status == 407) && sendFirstTime && !isClosed) {
			try {
				resendWithAuthorization(original, response,
						ct.getUserData());
				return;
			} catch (SipException e) {
				// if realm is unknown, then report it to callback as a
				// response
				log.warn("unknown realm ", e);
			}
		}
		if (callback != null) {
			callback.messageResponse(status, ct.getUserData(), response);
		}
	}

	private synchronized void resendWithAuthorization(SipRequest orig,
			SipResponse response, Object userData) throws SipException {
		// The clone has its Via headers removed so it does not carry those of the first send; CSeq
		// goes up by one with the same method, e.g. 42 MESSAGE becomes 43 MESSAGE.
		SipRequest authRequest = (SipRequest) orig.clone();
		authRequest.removeVias();

		CSeq cs = orig.getCSeq();
		long cseqSequenceNumber = cs.getSequenceNumber() + 1;
		authRequest.setCSeq(new CSeq(cseqSequenceNumber, cs.getMethod()));

		int status = response.getStatusCode();
		DigestChallenge challange;
		// A 401 carries WWW-Authenticate and is answered with Authorization; a 407 carries
		// Proxy-Authenticate and is answered with Proxy-Authorization. A missing challenge header
		// throws.
		if (status == 401) {
			WWWAuthenticate wwwAuth = response.getWWWAuthenticate(true);
			if (wwwAuth == null) {
				throw new SipException("No WWWAuthenticate in response 401");
			}
			challange = (DigestChallenge) wwwAuth.getChallenge();
		} else {
			ProxyAuthenticate proxyAuth = response.getProxyAuthenticate(true);
			if (proxyAuth == null) {
				throw new SipException("No ProxyAuthenticate in response 407");
			}
			challange = (DigestChallenge) proxyAuth.getChallenge();
		}
		String realm = challange.getRealm();
		SecurityTriad creds = account.getSecurityTriad(realm);
		if (creds == null) {
			throw new SipException("Unknown realm:" + realm);
		}
		DigestCredential credential = new DigestCredential(authRequest,
				challange, creds.getUserId(), creds.getPassword());

		if (status == 401) {
			authRequest.addHeader(new Authorization(credential), true);
		} else {
			authRequest.addHeader(new ProxyAuthorization(credential), true);
		}
		// Cleared before the new transaction starts, so a challenge to the retry is reported
		// rather than retried again.
		sendFirstTime = false;

		// The retry is sent with the account's transport info rather than the preconfigured routes
		// used for the first send.
		transaction = ClientTransaction.create(authRequest, account.getTI(),
				this, false, userData);
		transaction.startInitialRequestTransmission();
	}

	@Override
	public boolean preSend(ClientTransaction ct, SipRequest request,
			TransportInfo ti) {
		return true;
	}
} // MessageClient
