/*
 * Holds mutable static connection-policy state, connPolSp and connpol, beside three response-name
 * string constants; no method here reads or changes them.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class ConnPolicy {

	private static final String TAG = "ConnPolicy";
	public static String connPolSp = "";
	public static DistributionEnums.ConnectionPolicy connpol;

	public static final String RESPONSE_SWITCH_SUCCESS      = "SWITCH_SUCCESS";
	public static final String RESPONSE_MMS_STATE         	= "MMS_STATE";
	public static final String RESPONSE_APN_STATE         	= "APN_STATE";
	
}
