package com.oblezo.ws.manager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes request credentials for the distribution server. getAuthValue gives a Base64-encoded
 * MD5 of the nonce, shared secret and timestamp in that order. getAppSecret gives a lowercase hex
 * SHA-1 of uuid, accn and appID. Both return null instead of throwing when the algorithm is
 * unavailable, and getAuthValue also does so for any other failure.
 */
public class DistributionServerUtils
{

	private static final String TAG = "DSUtils";

	private static final String SHARED_SECRET = "YOUR_SHARED_SECRET";

	/*
	 * The information is hashed using the MD5 algorithm like as follows:
	 * AuthorizationValue = MD5(<nonce> + <shared_secret> + <timestamp>) The
	 * resulting value is the result of base64 encoding the output of the hashing
	 * operation.
	 */
	public static String getAuthValue(String nonce, String timestamp)
	{

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// across devices. A null nonce or timestamp throws inside the try and yields null.
			messageDigest.update(nonce.getBytes());
			messageDigest.update(SHARED_SECRET.getBytes());
			messageDigest.update(timestamp.getBytes());
			byte[] digestBytes = messageDigest.digest();

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			Base64EncoderStream base64EncoderStream = new Base64EncoderStream(byteArrayOutputStream);

			base64EncoderStream.write(digestBytes, 0, digestBytes.length);
			base64EncoderStream.flush();

			// Reads the encoded text from the buffer after the flush, and Base64 output is plain
			// ASCII.
			String result = byteArrayOutputStream.toString();

			return result;
		} catch (Exception ex)
		{
			Log.e(TAG, "Cannot calculate auth digest", ex);
			return null;
		}

	}

	// App secret = hex(SHA1(uuid + accn + appID))
	public static String getAppSecret(String uuid, String accn, String appID)
	{

		String appSecret = null;

		try
		{

			// Only NoSuchAlgorithmException is caught, so a null argument throws
			// NullPointerException to the caller. On success the result is 40 hex characters, from
			// SHA-1's 20 bytes.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			messageDigest.update(uuid.getBytes());
			messageDigest.update(accn.getBytes());
			messageDigest.update(appID.getBytes());
			byte[] digestBytes = messageDigest.digest();

			appSecret = hexaString(digestBytes);

		} catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "Cannot calculate app secret", e);
		}
		return appSecret;

	}

	public static String hexaString(byte[] bytes)
	{
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// Writes the high nibble first. The byte is sign-extended to int, and & 0x0f keeps
			// four bits, so byte -1 gives "ff" and 0x0a gives "0a".
			stringBuffer.append(hexaCharacter((bytes[i] >>> 4) & 0x0f));
			stringBuffer.append(hexaCharacter(bytes[i] & 0x0f));
		}
		return stringBuffer.toString();
	}

	/**
	 * hexaString always passes values from 0 to 15, so the '?' default is only reached by other
	 * callers.
	 */
	private static char hexaCharacter(int nibble)
	{
		switch (nibble)
		{
		case 0:
			return '0';
		case 1:
			return '1';
		case 2:
			return '2';
		case 3:
			return '3';
		case 4:
			return '4';
		case 5:
			return '5';
		case 6:
			return '6';
		case 7:
			return '7';
		case 8:
			return '8';
		case 9:
			return '9';
		case 10:
			return 'a';
		case 11:
			return 'b';
		case 12:
			return 'c';
		case 13:
			return 'd';
		case 14:
			return 'e';
		case 15:
			return 'f';
		default:
			return '?';
		}
	}

}
