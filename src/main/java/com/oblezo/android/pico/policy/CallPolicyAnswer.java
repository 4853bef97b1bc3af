/*
 * A plain holder with public fields and no logic. An unset type reads as 0 and unset numbers read
 * as null, so whoever fills it must set every field.
 */
package com.oblezo.android.pico.policy;

/**
 * The routing decision CallPolicy fills in for a dialed number: how to place the call (type: 0
 * VoIP, 1 GSM, 2 ask the user, 3 ask about GSM, 4 no GSM allowed), the number the user dialed
 * (after short number and prefix manipulation, with isNumberChanged set when it was changed) and
 * the number to dial.
 */
public class CallPolicyAnswer
{
	public int type;
	public String userNumber;
	public String dialNumber;
	public boolean isNumberChanged;
}
