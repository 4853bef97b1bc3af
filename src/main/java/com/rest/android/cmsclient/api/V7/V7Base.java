/*
 * Sits between V5Base and the V7 managers and adds what they share: credentials read from the
 * inherited getters, a client token computed from them for each request, and the activation key
 * kept in SharedPreferences. syncCallInfoRequestParams must run before getAuthValue, which hashes
 * the copied fields. setContext must run before any preference access.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v5.V5Base;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the REST managers from V7 on. Adds to V5Base the credentials-based client token (as
 * CmsManagerV6 computes it: an HMAC keyed with SHA-256(user name + password) over SHA-256(token +
 * user name); without a password, from the unique id and the key stored at activation), the
 * credentials headers and the encryption key stored at activation.
 */
public abstract class V7Base extends V5Base {

	private static final String TAG = "V7Base";
	/**
	 * Used both for the SecretKeySpec algorithm and for Mac.getInstance, so the two always agree.
	 */
	private static final String HASH_ALGORITHM = "HmacSHA256";
	/**
	 * Preference file and key under which the activation key is stored; changing either loses keys
	 * stored by earlier runs.
	 */
	private static final String PREF_CMSCLIENT = "CmsClient";
	private static final String PREF_KEY = "CmsClientKey";

	/**
	 * When set, the credentials go in the headers base64 encoded as well.
	 */
	protected boolean useBase64Headers = false;

	// user name and password the client token is computed with
	private String username;
	private String password;

	// V5Base keeps its own context private
	private Context context;

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// Without this, the preference methods below dereference a null context.
		this.context = context;
	}

	@Override
	public void setUseBase64Headers(boolean useBase64Headers) {
		this.useBase64Headers = useBase64Headers;
	}

	/**
	 * Takes the credentials last given to the HTTP manager as the ones the client token is
	 * computed with.
	 */
	protected void syncCallInfoRequestParams() {
		// The fields hold what the getters return now; a later credential change on the HTTP
		// manager reaches the token only after this runs again.
		username = getUsername();
		password = getPassword();
	}

	/**
	 * Sends the user name plainly and base64 encoded.
	 */
	protected void encodeUsername(String userName) {
		addHeader("userName", userName);
		addHeader("encodedUserName", encode(userName));
	}

	/**
	 * Sends the user name as encodeUsername does, and the password base64 encoded only.
	 */
	protected void encodeHeaders(String userName, String password) {
		encodeUsername(userName);
		addHeader("encodedPassword", encode(password));
	}

	private String encode(String value) {
		try {
			return Base64Utility.encode(value);
		} catch (IOException e) {
			Log.e(TAG, "Cannot encode header", e);
			// On an encoding failure the header value becomes an empty string, and the request
			// goes ahead.
			return "";
		}
	}

	/**
	 * Sets the client token in the request params, derived from the current authorization token.
	 */
	protected void calculateClientTokenV2() throws WsException {
		// With no params, or no at yet, ct is left as it was.
		if (getParams() != null && getParams().getAt() != null) {
			getParams().setCt(getAuthValue(getParams().getAt()));
		}
	}

	/**
	 * The token of a repeated request is the credentials-based one as well: the given
	 * authorization token is stored, the client token derived from it and the params set as the
	 * body again.
	 */
	@Override
	public void handleParams(String at) throws WsException {
		setAuthorizationToken(at);
		calculateClientTokenV2();
		setParamsBody();
	}

	/**
	 * Stores the given authorization token, then sets the client token derived from it.
	 */
	protected void calculateClientTokenV3(String at) throws WsException {
		setAuthorizationToken(at);
		calculateClientTokenV2();
	}

	/**
	 * The credentials hash is kept in the preferences, so later runs that know only the user
	 * name compute the same token. A device activated with a one-time code has no password: the
	 * key the activation gave it stands in for one (as on secondAuthenticate), with the unique id
	 * for the user name.
	 */
	protected String getAuthValue(String at) {
		String fa;
		String name = username;
		// A non-empty password wins. With user name u and password p, fa is base64(SHA-256("up")),
		// and the name hashed with at below stays u.
		if (password != null && !password.equals("")) {
			fa = encryptTwoStrings(username, password);
			setFaToPreferences(fa);
		} else {
			fa = getFaFromPreferences();
		}
		// Falls back to the activation key only when no fa was saved; then the unique identifier
		// replaces the user name in both hashes, giving fa = base64(SHA-256(uid + key)) and a
		// token hash over at + uid.
		if (fa == null && getKeyFromPreferences() != null) {
			name = getUniqueUserIdentifier();
			fa = encryptTwoStrings(name, getKeyFromPreferences());
		}
		// Client token = HMAC-SHA256 keyed with fa over fa + base64(SHA-256(at + name)), since
		// calculateHMACToken prefixes the key to the message.
		return calculateHMACToken(fa, encryptTwoStrings(at, name));
	}

	protected static String calculateHMACToken(String key, String value) {
		try {
			// The key bytes come from the platform default charset, so both sides must encode fa
			// identically.
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
			Mac mac = Mac.getInstance(HASH_ALGORITHM);
			mac.init(signingKey);
			// The MAC covers key + value, not value alone; Base64.DEFAULT adds line breaks, so the
			// next line strips CR and LF to leave one token string.
			byte[] ret = Base64.encode(mac.doFinal((key + value).getBytes()), Base64.DEFAULT);
			return new String(ret).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
		} catch (Exception e) {
			// Any failure, a null key included, makes the token null.
			Log.e(TAG, "Cannot calculate the client token", e);
			return null;
		}
	}

	protected static String encryptTwoStrings(String text1, String text2) {
		String msg = text1 + text2;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(msg.getBytes());
			// Base64 of the 32-byte digest is 44 characters once the trailing line break is
			// removed.
			byte[] ret = Base64.encode(md.digest(), Base64.DEFAULT);
			return new String(ret).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Cannot hash", e);
			return null;
		}
	}

	/**
	 * Obtains the encryption key stored at activation, or null before any activation.
	 */
	protected String getKeyFromPreferences() {
		SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY, null);
	}

	protected void setKeyToPreferences(String key) {
		SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_KEY, key);
		// commit stores the key before this method returns, so a following getKeyFromPreferences
		// sees it.
		editor.commit();
	}
}
