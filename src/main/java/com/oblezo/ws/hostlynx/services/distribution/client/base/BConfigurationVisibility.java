/*
 * Carries seven visibility settings, each either a FieldVisibilityStatus or null, and converts
 * them to and from JSON. The JSONObject constructor reads each short key as text and turns it into
 * a constant. toJsonObject puts the constants back under the same keys, and toJsonString writes
 * them as quoted text. Each setter replaces one field and needs no particular order.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BConfigurationVisibility extends BaseJsonObject implements Jsonable, Serializable
{
	/**
	 * Each of the seven fields stays null unless its JSON key holds a non-empty constant name or
	 * its setter is called.
	 */
	private FieldVisibilityStatus	uv;

	private FieldVisibilityStatus	anv;

	private FieldVisibilityStatus	apv;

	private FieldVisibilityStatus	dnv;

	private FieldVisibilityStatus	ssav;

	private FieldVisibilityStatus	sspv;

	private FieldVisibilityStatus	sstv;

	public BConfigurationVisibility()
	{
	}

	/**
	 * Reads "uv", "anv", "apv", "dnv", "ssav", "sspv" and "sstv" in that order, skipping null or
	 * empty text. Text that is not a constant name makes FieldVisibilityStatus.valueOf throw
	 * IllegalArgumentException, so the whole constructor fails, not just that field.
	 */
	public BConfigurationVisibility(JSONObject jsonObject)
	{
		String fieldVal = this.getJsonStringValue(jsonObject, "uv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			// For example, "uv":"" leaves uv null, while a name must match a FieldVisibilityStatus
			// constant exactly, including case, to be accepted.
			this.uv = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "anv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.anv = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "apv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.apv = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "dnv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.dnv = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "ssav");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.ssav = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "sspv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.sspv = FieldVisibilityStatus.valueOf(fieldVal);
		}

		fieldVal = this.getJsonStringValue(jsonObject, "sstv");
		if (fieldVal != null && !fieldVal.equals(""))
		{
			this.sstv = FieldVisibilityStatus.valueOf(fieldVal);
		}
	}

	public FieldVisibilityStatus getUv()
	{
		return uv;
	}

	public void setUv(FieldVisibilityStatus usernameVisibility)
	{
		this.uv = usernameVisibility;
	}

	public FieldVisibilityStatus getAnv()
	{
		return anv;
	}

	public void setAnv(FieldVisibilityStatus authorizationNameVisibility)
	{
		this.anv = authorizationNameVisibility;
	}

	public FieldVisibilityStatus getApv()
	{
		return apv;
	}

	public void setApv(FieldVisibilityStatus authorizationPasswordVisibility)
	{
		this.apv = authorizationPasswordVisibility;
	}

	public FieldVisibilityStatus getDnv()
	{
		return dnv;
	}

	public void setDnv(FieldVisibilityStatus domainNameVisibility)
	{
		this.dnv = domainNameVisibility;
	}

	public FieldVisibilityStatus getSsav()
	{
		return ssav;
	}

	public void setSsav(FieldVisibilityStatus softSwitchAddressVisibility)
	{
		this.ssav = softSwitchAddressVisibility;
	}

	public FieldVisibilityStatus getSspv()
	{
		return sspv;
	}

	public void setSspv(FieldVisibilityStatus softSwitchPortVisibility)
	{
		this.sspv = softSwitchPortVisibility;
	}

	public FieldVisibilityStatus getSstv()
	{
		return sstv;
	}

	public void setSstv(FieldVisibilityStatus softSwitchTransportVisibility)
	{
		this.sstv = softSwitchTransportVisibility;
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("ConfigurationVisibility{").append("usernameVisibility=").append(uv)
				.append(", authorizationNameVisibility=").append(anv).append(", authorizationPasswordVisibility=")
				.append(apv).append(", domainNameVisibility=").append(dnv)
				.append(", softSwitchAddressVisibility=").append(ssav).append(", softSwitchPortVisibility=")
				.append(sspv).append(", softSwitchTransportVisibility=").append(sstv).append('}').toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		// With org.json, a null value removes the key, so an unset field is absent from this
		// object, while toJsonString writes it as an empty string instead.
		JSONObject json = new JSONObject();
		json.put("uv", this.uv);
		json.put("anv", this.anv);
		json.put("apv", this.apv);
		json.put("dnv", this.dnv);
		json.put("ssav", this.ssav);
		json.put("sspv", this.sspv);
		json.put("sstv", this.sstv);

		return json;
	}

	/**
	 * A null field is written as an empty string, which the JSON constructor reads back as unset.
	 * Slashes are escaped as "\/" at the end.
	 */
	@Override
	public String toJsonString() throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"uv\":\"").append(uv == null ? "" : uv).append("\",");
		sb.append("\"anv\":\"").append(anv == null ? "" : anv).append("\",");
		sb.append("\"apv\":\"").append(apv == null ? "" : apv).append("\",");
		sb.append("\"dnv\":\"").append(dnv == null ? "" : dnv).append("\",");
		sb.append("\"ssav\":\"").append(ssav == null ? "" : ssav).append("\",");
		sb.append("\"sspv\":\"").append(sspv == null ? "" : sspv).append("\",");
		sb.append("\"sstv\":\"").append(sstv == null ? "" : sstv).append("\"}");
		return sb.toString().replace("/", "\\/");
	}
}
