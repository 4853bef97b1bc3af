/*
 * Collects the phone's identity, network codes and client version details into one record and
 * serializes them to JSON. One constructor reads the values live from the TelephonyManager and
 * Build, and the other rebuilds them from a JSONObject. toJsonObject and toJsonString write them
 * back out. Most fields are final. Only the home MCC/MNC can change after construction, through
 * their setters, and on an object built from a Context they stay null until set.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.ixlator.android.cmmsclient.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android phone/device parameters
 */
public class MobileDeviceParams extends BaseJsonObject implements Jsonable {
	private static final String TAG = "MDP";

	/**
	 * Language value passed in by the caller and stored as given.
	 */
	private final String language;
	/**
	 * Device identifier reported by the TelephonyManager
	 */
	private final String identifier;
	/**
	 * Subscriber identity (IMSI)
	 */
	private final String imsi;
	/**
	 * H/W identifier, Build.DEVICE
	 */
	private final String hardwareIdentifier;
	/**
	 * Fixed constant for objects built from a Context, and taken from the JSON otherwise; only
	 * toJsonString writes it out.
	 */
	private final String platform;

	/**
	 * Client version parts, written as JSON numbers rather than quoted strings.
	 */
	private final int majorVersion;
	private final int minorVersion;
	private final int patchVersion;
	/**
	 * Filled from the osVersion constructor argument, not read from Build.
	 */
	private final String osIdentifier;
	/**
	 * Current MCC (Mobile Country Code)
	 */
	private String currentMCC;
	/**
	 * Current MNC (Mobile Network Code)
	 */
	private String currentMNC;
	/**
	 * Home MCC (Mobile Country Code)
	 */
	private String homeMCC;
	/**
	 * Home MNC (Mobile Network Code)
	 */
	private String homeMNC;

	/**
	 * Optional: null when the JSON key is missing, and in that case left out of both JSON outputs.
	 */
	private final String applicationProvider;
	private final String applicationVendor;

	/**
	 * Line number reported by the TelephonyManager, stored as an empty string when the manager
	 * returns null.
	 */
	private final String msisdn;

	/**
	 * Builds the record from live device state. homeMCC and homeMNC are not assigned here and
	 * remain null until the setters are called.
	 */
	MobileDeviceParams(Context context, String language,
	                   int majorVersion, int minorVersion, int patchVersion,
	                   String applicationProvider,String applicationVendor,
	                   String osVersion, boolean isUnlockExtraFeatures) {
		this.language = language;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
		this.applicationProvider = applicationProvider;
		this.applicationVendor = applicationVendor;
		this.osIdentifier = osVersion;
		// Every telephony-derived field below comes from this one manager instance.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		identifier = telephonyManager.getDeviceId();

		/*
		 * Operator: MCC (first three digits) followed by MNC
		 */
		String networkOperator = telephonyManager.getNetworkOperator();

		// Set only after both substrings are taken. Any failure, or a null operator string, sends
		// both codes to "0" together so neither is left half set.
		boolean isParsedMncMccOk = false;
		if (networkOperator != null) {
			try {
				// For an operator string "12345", MCC becomes "123" and MNC "45", and a
				// three-character string gives an empty MNC. A string shorter than three
				// characters, including "", throws here and the exception is swallowed.
				currentMCC = networkOperator.substring(0, 3);
				currentMNC = networkOperator.substring(3);
				isParsedMncMccOk = true;
			} catch (Exception ignore) {
			}
		}

		if (!isParsedMncMccOk) {
			currentMCC = "0";
			currentMNC = "0";
		}

		hardwareIdentifier = Build.DEVICE;
		String imsi = telephonyManager.getSubscriberId();

		// Extra-features mode blanks the IMSI whatever the device reports, and a null IMSI is also
		// stored as "", so this field is never null on this path.
		if (isUnlockExtraFeatures || imsi == null) {
			this.imsi = "";
		} else {
			this.imsi = imsi;
		}

		Log.d(TAG, "Current IMSI " + imsi);

		platform = "com.ixlator.platform.android";

		String number = telephonyManager.getLine1Number();
		msisdn = number == null ? "" : number;
	}

	/**
	 * Rebuilds a record from its JSON form. The two application fields are read only when their
	 * keys exist, so they come back null, matching output that omitted them.
	 */
	MobileDeviceParams(JSONObject jsonObject) throws JSONException {
		language = getJsonStringValue(jsonObject, "language");
		identifier = getJsonStringValue(jsonObject, "identifier");
		imsi = getJsonStringValue(jsonObject, "imsi");
		hardwareIdentifier = getJsonStringValue(jsonObject, "hardwareIdentifier");
		osIdentifier = getJsonStringValue(jsonObject, "osIdentifier");

		currentMCC = getJsonStringValue(jsonObject, "currentMCC");
		currentMNC = getJsonStringValue(jsonObject, "currentMNC");

		homeMCC = getJsonStringValue(jsonObject, "homeMCC");
		homeMNC = getJsonStringValue(jsonObject, "homeMNC");

		platform = getJsonStringValue(jsonObject, "platform");

		majorVersion = getJsonIntValue(jsonObject, "majorVersion");
		minorVersion = getJsonIntValue(jsonObject, "minorVersion");
		patchVersion = getJsonIntValue(jsonObject, "patchVersion");

		msisdn = getJsonStringValue(jsonObject, "msisdn");

		if(jsonObject.has("applicationProvider")){
			applicationProvider = getJsonStringValue(jsonObject, "applicationProvider");
		} else {
			applicationProvider = null;
		}

		if(jsonObject.has("applicationVendor")){
			applicationVendor = getJsonStringValue(jsonObject, "applicationVendor");
		} else {
			applicationVendor = null;
		}
	}

	String getLanguage() {
		return language;
	}

	String getIdentifier() {
		return identifier;
	}

	String getImsi() {
		return imsi;
	}

	String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	String getOsIdentifier() {
		return osIdentifier;
	}

	String getCurrentMCC() {
		return currentMCC;
	}

	String getCurrentMNC() {
		return currentMNC;
	}

	String getHomeMCC() {
		return homeMCC;
	}

	/**
	 * The only way the home codes get a value on an object built from a Context.
	 */
	void setHomeMCC(String homeMCC) {
		this.homeMCC = homeMCC;
	}

	String getHomeMNC() {
		return homeMNC;
	}

	void setHomeMNC(String homeMNC) {
		this.homeMNC = homeMNC;
	}

	String getPlatform() {
		return platform;
	}

	String getMsisdn() {
		return msisdn;
	}

	int getMajorVersion() {
		return majorVersion;
	}

	int getMinorVersion() {
		return minorVersion;
	}

	int getPatchVersion() {
		return patchVersion;
	}

	public String getApplicationProvider() {
		return applicationProvider;
	}

	public String getApplicationVendor() {
		return applicationVendor;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("language", language);
		object.put("identifier", identifier);
		object.put("imsi", imsi);
		object.put("hardwareIdentifier", hardwareIdentifier);
		object.put("osIdentifier", osIdentifier);
		object.put("currentMCC", currentMCC);
		object.put("currentMNC", currentMNC);
		object.put("homeMCC", homeMCC);
		object.put("homeMNC", homeMNC);
		object.put("msisdn", msisdn);
		object.put("majorVersion", majorVersion);
		object.put("minorVersion", minorVersion);
		object.put("patchVersion", patchVersion);

		if (applicationProvider!=null) {
			object.put("applicationProvider", applicationProvider);
		}

		if (applicationVendor!=null) {
			object.put("applicationVendor", applicationVendor);
		}

		return object;
	}

	@Override
	public String toJsonString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"language\": \"").append(language).append("\",");
		builder.append("\"identifier\": \"").append(identifier).append("\",");

		builder.append("\"imsi\": \"").append(imsi).append("\",");
		builder.append("\"hardwareIdentifier\": \"").append(hardwareIdentifier).append("\",");
		builder.append("\"osIdentifier\": \"").append(osIdentifier).append("\",");

		if (currentMCC != null) {
			builder.append("\"currentMCC\": \"").append(currentMCC).append("\",");
		}
		if (currentMNC != null) {
			builder.append("\"currentMNC\": \"").append(currentMNC).append("\",");
		}

		if (homeMCC != null) {
			builder.append("\"homeMCC\": \"").append(homeMCC).append("\",");
		}
		if (homeMNC != null) {
			builder.append("\"homeMNC\": \"").append(homeMNC).append("\",");
		}

		if (applicationProvider != null) {
			builder.append("\"applicationProvider\": \"").append(applicationProvider).append("\",");
		}

		if (applicationVendor != null) {
			builder.append("\"applicationVendor\": \"").append(applicationVendor).append("\",");
		}

		builder.append("\"platform\": \"").append(platform).append("\",");

		builder.append("\"msisdn\": \"").append(msisdn).append("\",");

		builder.append("\"majorVersion\":").append(majorVersion).append(",");
		builder.append("\"minorVersion\":").append(minorVersion).append(",");
		// patchVersion is always the last entry and the only one without a trailing comma, so the
		// output never ends with a dangling comma.
		builder.append("\"patchVersion\":").append(patchVersion);

		builder.append("}");
		// Escapes every forward slash in the finished text as \/, which is a valid JSON escape.
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "MobileDeviceParams{" +
				"language='" + language + '\'' +
				", identifier='" + identifier + '\'' +
				", imsi='" + imsi + '\'' +
				", hardwareIdentifier='" + hardwareIdentifier + '\'' +
				", osIdentifier='" + osIdentifier + '\'' +
				", currentMCC='" + currentMCC + '\'' +
				", currentMNC='" + currentMNC + '\'' +
				", homeMCC='" + homeMCC + '\'' +
				", homeMNC='" + homeMNC + '\'' +
				", platform='" + platform + '\'' +
				", msisdn='" + msisdn + '\'' +
				", majorVersion=" + majorVersion +
				", minorVersion=" + minorVersion +
				", patchVersion=" + patchVersion +
				", applicationProvider='" + applicationProvider + '\'' +
				", applicationVendor='" + applicationVendor + '\'' +
				'}';
	}
}
