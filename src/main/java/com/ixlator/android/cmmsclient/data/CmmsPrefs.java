/*
 * Keeps app settings in two SharedPreferences files: a legacy plain store named CMMSAPI and a
 * store named CMMSAPI_ENC whose keys and string values pass through AESUtil. The constructor opens
 * both files and then calls updateToEncrypt, which copies each String and Integer entry from the
 * legacy store into the encrypted one and then empties the legacy store. After that, every get and
 * put works only on the encrypted store. Getters encrypt the key in the same way as putters, so
 * lookups land on the stored entry; int values keep their key encrypted but are stored
 * unencrypted.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblezo.mvutil.base64.AESUtil;

import java.util.Map;

public class CmmsPrefs {

	private final static String TAG = "CmmsPrefs";

	private final static String CMMSAPI = "CMMSAPI";
	private final static String CMMSAPI_ENC = "CMMSAPI_ENC";

	private SharedPreferences sharedPreferencesOld;
	private SharedPreferences sharedPreferencesNew;

	private SharedPreferences.Editor editorOld;
	private SharedPreferences.Editor editorNew;


	private static final String CHARACTER_FILTER = "character_filter";
	public static final String STANDARD_FILTER = "'\"/";

    public CmmsPrefs(Context context) {
        sharedPreferencesOld = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
        sharedPreferencesNew = context.getSharedPreferences(CMMSAPI_ENC, Context.MODE_PRIVATE);
        // This editor is used only by updateToEncrypt, to clear the legacy store once migration is
        // done.
        editorOld = editorOld = sharedPreferencesOld.edit();
        editorNew = sharedPreferencesNew.edit();
		// Migration runs last because putString and putInt need editorNew to be set already.
		updateToEncrypt();
    }

	public void setCharacterFilter(String charFilter) {
		putString(CHARACTER_FILTER, charFilter);
	}

	public String getCharacterFilter() {
		// STANDARD_FILTER is returned when no filter was ever stored.
		return getString(CHARACTER_FILTER, STANDARD_FILTER);
	}


    // preferences
    public void putString(String key, String val){
		key = encryptKey(key);
		val = encryptData(val);
		editorNew.putString(key, val);
		// commit writes the change to disk synchronously on every put.
		editorNew.commit();
	}
	public String getString(String key){
		return getString(key, null);
	}
	public String getString(String key, String defaultVal){
		key = encryptKey(key);
		String val = sharedPreferencesNew.getString(key, defaultVal);
		// A supplied default that is not null is also passed through decryptData; if decryption
		// throws, decryptString returns its input unchanged.
		if (val != null) val = decryptData(val);
		return val;
	}

	public void putInt(String key, int val){
		key = encryptKey(key);
		editorNew.putInt(key, val);
		editorNew.commit();
	}
	public int getInt(String key){
		return getInt(key, -1);
	}
	public int getInt(String key, int defaultVal){
		key = encryptKey(key);
		return sharedPreferencesNew.getInt(key, defaultVal);
	}

	// mode 0 encrypts values, mode 1 encrypts keys
	private String encryptData(String clearText){
		return encryptString(clearText, 0);
	}
	private String encryptKey(String clearText){
		return encryptString(clearText, 1);
	}
	/**
	 * Any exception from AESUtil is swallowed and the input comes back unchanged, so a failing
	 * cipher stores the plain text under the plain key.
	 */
	private String encryptString(String clearText, int mode){
		if (clearText != null){
			try {
				clearText = AESUtil.encrypt(clearText, mode);
			} catch (Exception e){
			}
		}
		return clearText;
	}
	private String decryptData(String cypheredText){
		return decryptString(cypheredText, 0);
	}
	private String decryptKey(String cypheredText){
		return decryptString(cypheredText, 1);
	}
	private String decryptString(String cypheredText, int mode){
		if (cypheredText != null){
			try {
				cypheredText = AESUtil.decrypt(cypheredText, mode);
			} catch (Exception e){
			}
		}
		return cypheredText;
	}

	public void updateToEncrypt(){
		Log.d(TAG, "updateToEncrypt");

		Map<String,?> keys = sharedPreferencesOld.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			String key = entry.getKey().toString();
			Object o = entry.getValue();
			// A null legacy value is turned into an empty String, so it is migrated as "".
			if (o == null) o ="";
			Class clazz = o.getClass();
			// Only String and Integer values are copied; entries of any other type, such as
			// booleans or longs, are lost when the legacy store is cleared below.
			if (clazz.isAssignableFrom(String.class)) putString(key, (String)o);
			else if (clazz.isAssignableFrom(Integer.class)|| clazz.isAssignableFrom(int.class)) putInt(key, (Integer)o);
		}
		// Clearing runs only after the loop has copied every entry.
		editorOld.clear();
		editorOld.commit();
	}
}
