/*
 * Computes and logs the short hash that identifies this app to the SMS retriever, one hash per
 * signing certificate. printHash reads the package's signatures from the package manager and
 * passes each one, as a character string, to hash. hash digests "package signature", keeps the
 * first bytes and base64-encodes them.
 */
package com.oblezo.android.pico.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.oblezo.mvutil.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Works out the app's hash that an SMS must end with for the SMS retriever to hand it to the
 * app: the first 11 base64 characters of SHA-256 over "package signature".
 */
public class SMSHelper {

    private static final String TAG = "SMSHelper";
    /**
     * 9 bytes are 72 bits, which is exactly 12 base64 characters with no padding; the hash then
     * keeps the first 11 of those.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context context;

    public SMSHelper(Context context) {
        this.context = context;
    }

    /**
     * Logs the hash of each signature the app is signed with.
     */
    public void printHash() {
        String packageName = context.getPackageName();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // A package info without signatures yields no hash and logs nothing.
            if (signatures == null) {
                return;
            }
            for (Signature signature : signatures) {
                Log.d(TAG, "SMS hash: " + hash(packageName, signature.toCharsString()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
        }
    }

    private static String hash(String packageName, String signature) {
        // The single space between the name and the signature is part of the hashed input;
        // changing it changes every hash.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no SHA-256", e);
            // The caller concatenates the result, so a missing algorithm shows in the log as "SMS
            // hash: null".
            return null;
        }
    }
}
