/*
 * Lazily created singleton that reads typed configuration attributes from the combined login
 * result held by LoginManager. Every call fetches that result again, so values follow the most
 * recent login. When there is no login result, each reader returns a fixed fallback: null for
 * strings, objects and arrays, false for booleans, and -1 for ints. It also builds
 * CallQualitySettings from several attributes and caches the VOCA flag in Prefs2 for use while
 * logged out.
 */
package com.oblezo.ws.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;

public class CmsAttributeWrapper
{
	private static CmsAttributeWrapper instance;
	private static final String TAG = "CmsAttributeWrapper";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CmsAttributeWrapper getInstance()
	{
		if (instance == null)
		{
			instance = new CmsAttributeWrapper();
		}
		return instance;
	}

	public String getString(CmsCmmsAttribute cmmsAttribute)
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		if (combinedLoginResultWrapper != null)
		{
			return combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey());
		}
		else
			return null;
	}
	public String getString(String cmmsAttribute)
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		if (combinedLoginResultWrapper != null)
		{
			return combinedLoginResultWrapper.getAttribute(cmmsAttribute);
		}
		else
			return null;
	}
	/**
	 * Gson returns null when the attribute text is null. Malformed JSON throws
	 * JsonSyntaxException, which is not caught here and reaches the caller.
	 */
	public <T> T getGson(CmsCmmsAttribute cmmsAttribute,Class<T> classOfT )
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		if (combinedLoginResultWrapper != null)
		{
			Gson gson = new Gson();
			return gson.fromJson(combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey()), classOfT);
		}
		return null;
	}
	
	public Boolean getBoolean(CmsCmmsAttribute cmmsAttribute) {
		// With acceptNull set to false, a missing attribute goes through Boolean.valueOf(null) and
		// comes back as false.
		return getBoolean(cmmsAttribute,false);
	}
	
	/**
	 * Only a missing attribute turns into true, and "false" still reads as false. With no login
	 * result at all, getBoolean returns false, so this method returns false as well.
	 */
	public Boolean getBooleanDefaultTrue(CmsCmmsAttribute cmmsAttribute) {
		Boolean toBool = getBoolean(cmmsAttribute, true);
		if (toBool == null)
			toBool = true;
		return toBool;
		}
	

	/**
	 * Boolean.valueOf is true only for "true" in any letter case, and any other text is false.
	 * When acceptNull is set, a missing attribute returns null. When there is no login result, the
	 * method returns false whatever acceptNull says.
	 */
	public Boolean getBoolean(CmsCmmsAttribute cmmsAttribute, boolean acceptNull)
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		Boolean value = false;
		if (combinedLoginResultWrapper != null)
		{
			try
			{
				if ((combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey()) == null) && acceptNull)
					return null;
				value = Boolean.valueOf(combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey()));
				return value;
			}
			catch (Exception ex)
			{
				// Any exception is logged as a missing attribute and gives false.
				Log.e(TAG, "CMS Atribute " + cmmsAttribute.getKey() + " doesn't exist");
				return value;
			}
		}
		return value;
	}

	/**
	 * Returns -1 when there is no login result, when the attribute is missing
	 * (Integer.valueOf(null) throws and is caught), or when the text is not a plain integer, such
	 * as " 5". A stored "-1" cannot be told apart from these cases.
	 */
	public int getInt(CmsCmmsAttribute cmmsAttribute)
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		int value = -1;
		if (combinedLoginResultWrapper != null)
		{
			try
			{
				value = Integer.valueOf(combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey()));
				return value;
			}
			catch (Exception ex)
			{
				Log.e(TAG, "CMS Atribute " + cmmsAttribute.getKey() + " doesn't exist");
				return value;
			}
		}
		return value;
	}

	/**
	 * Splits on commas and parses each part, so "10,20,30" gives {10, 20, 30}. A missing
	 * attribute, an empty string or an entry with a space such as "10, 20" makes the whole call
	 * return null.
	 */
	public int[] getIntArray(CmsCmmsAttribute cmmsAttribute)
	{
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		int[] value = null;
		if (combinedLoginResultWrapper != null)
		{
			try
			{
				String[] strArray = combinedLoginResultWrapper.getAttribute(cmmsAttribute.getKey()).split(",");
				int[] intArray = new int[strArray.length];
				for (int i = 0; i < strArray.length; i++)
				{
					intArray[i] = Integer.parseInt(strArray[i]);
				}
				return intArray;
			}
			catch (Exception ex)
			{
				Log.e(TAG, "CMS Atribute " + cmmsAttribute.getKey() + " doesn't exist");
				return value;
			}
		}
		return value;
	}



	/**
	 * When logged out, returns the last cached preference. When logged in, it reads the attribute,
	 * where missing means false, and writes the result back so later logged-out calls reuse it.
	 */
	public boolean isVocanomEnabled(){
		BCombinedLoginResultWrapper combinedLoginResultWrapper = LoginManager.getClrw();
		if (combinedLoginResultWrapper == null)
			return Prefs2.getBoolean(Prefs2.PF.VOCA_ENABLED);
		boolean vocanomEnable = getBoolean(CmsCmmsAttribute.VOCA_ENABLED);
		Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, vocanomEnable);
		return vocanomEnable;
	}



	public String[] getSMSOverrideList() {
		String smsList = getString(CmsCmmsAttribute.SMS_MOBOLIE_LIST);
		if (smsList == null)
			return new String[0];

		// Parts are not trimmed, so "a, b" gives "a" and " b".
		return smsList.split(",");
	}

	/**
	 * The attribute readers catch their own errors, so missing values arrive as false, -1 or null.
	 * This catch only returns null for exceptions raised while building the settings object.
	 */
	public CallQualitySettings getCallQualitySettings()
	{
		try
		{
			CallQualitySettings callQualitySettings = new CallQualitySettings();
			callQualitySettings.setEnableCallQualitySettings(getBoolean(CmsCmmsAttribute.CALL_QUALITY_ENABLED));
			callQualitySettings.setQosIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_INTERVAL));
			callQualitySettings.setTreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_TRESHOLD));
			callQualitySettings.setMessageIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_MSG_INTERVAL));
			callQualitySettings.setPacketLossLevels(getIntArray(CmsCmmsAttribute.CALL_QUALITY_PACKT_LOSS_LEVEL));
			callQualitySettings.setCallHandoverRetries(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RETRIES));
			callQualitySettings.setCallHandoverThreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_THRESHOLD));
			callQualitySettings.setCallHandoverResetNr(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RESET_NR));
			return callQualitySettings;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "CMS Atribute " + "CallQualitySettings doesn't exist");
			return null;
		}
	}


	/**
	 * Returns fixed JSON text: an array of two entries, each holding a codec object and a
	 * priority.
	 */
	private String getJsonString(){
		return "[\n" +
				"    {\n" +
				"      \"codec\": {\n" +
				"        \"codecId\": 4,\n" +
				"        \"profile\": \"AVP\",\n" +
				"        \"type\": \"AUDIO\",\n" +
				"        \"codecname\": \"G711 ALAW\",\n" +
				"        \"network\": \"_WIFI\",\n" +
				"        \"mime\": \"PCMA\",\n" +
				"        \"clockrate\": 8000,\n" +
				"        \"payload\": 8,\n" +
				"        \"ptime\": 20,\n" +
				"        \"ftmp\": [],\n" +
				"        \"codecConfiguration\": [],\n" +
				"        \"srtpCryptoSuiteArray\": []\n" +
				"      },\n" +
				"      \"priority\": 6\n" +
				"    },\n" +
				"    {\n" +
				"      \"codec\": {\n" +
				"        \"codecId\": 2,\n" +
				"        \"profile\": \"AVP\",\n" +
				"        \"type\": \"AUDIO\",\n" +
				"        \"codecname\": \"SILK NB 3G\",\n" +
				"        \"network\": \"_3G\",\n" +
				"        \"mime\": \"SILK\",\n" +
				"        \"clockrate\": 8000,\n" +
				"        \"payload\": 121,\n" +
				"        \"ptime\": 60,\n" +
				"        \"ftmp\": [\n" +
				"          {\n" +
				"            \"value\": \"1\",\n" +
				"            \"key\": \"usedtx\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"50000\",\n" +
				"            \"key\": \"maxaveragebitrate\"\n" +
				"          }\n" +
				"        ],\n" +
				"        \"codecConfiguration\": [\n" +
				"          {\n" +
				"            \"value\": \"0\",\n" +
				"            \"key\": \"redundancyLevel\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"0\",\n" +
				"            \"key\": \"initialBitRate\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"0\",\n" +
				"            \"key\": \"rtpFeedback\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"0\",\n" +
				"            \"key\": \"maxFEClevel\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"false\",\n" +
				"            \"key\": \"voiceEnhancement\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"false\",\n" +
				"            \"key\": \"fec\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"10000\",\n" +
				"            \"key\": \"maxAverageBitrate\"\n" +
				"          },\n" +
				"          {\n" +
				"            \"value\": \"0\",\n" +
				"            \"key\": \"minBitRate\"\n" +
				"          }\n" +
				"        ],\n" +
				"        \"srtpCryptoSuiteArray\": []\n" +
				"      },\n" +
				"      \"priority\": 5\n" +
				"    }\n" +
				"  ]";
	}
}
