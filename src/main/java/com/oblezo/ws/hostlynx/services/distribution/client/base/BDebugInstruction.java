/*
 * Describes a debug instruction: an upload trigger type, an optional trigger event and level, two
 * integer limits, a boolean flag and an upload URL. The JSONObject constructor parses the three
 * enum values from their constant names and copies the rest as they are. toJsonObject and
 * toJsonString write the same keys back out.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugLevel;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugTriggerEvent;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugUploadTriggerType;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BDebugInstruction extends BaseJsonObject implements Jsonable, Serializable
{
	private DebugUploadTriggerType	utt;

	private DebugTriggerEvent		te;

	private DebugLevel				l;

	private int						mtm;

	private int						msb;

	private boolean					ts;

	private String					uu;

	public BDebugInstruction()
	{
	}

	public BDebugInstruction(JSONObject jsonObject)
	{
		// Unlike "te" and "l", "utt" has no null or empty check. A null from getJsonStringValue
		// makes Enum.valueOf throw NullPointerException, and an empty or unknown name throws
		// IllegalArgumentException, so every instruction this constructor builds carries an upload
		// trigger type.
		this.utt = DebugUploadTriggerType.valueOf(getJsonStringValue(jsonObject, "utt"));
		// A null or empty "te" or "l" leaves that field null instead of failing.
		String enumValue = getJsonStringValue(jsonObject, "te");
		if (enumValue != null && !enumValue.equals(""))
		{
			this.te = DebugTriggerEvent.valueOf(enumValue);
		}

		enumValue = getJsonStringValue(jsonObject, "l");
		if (enumValue != null && !enumValue.equals(""))
		{
			this.l = DebugLevel.valueOf(enumValue);
		}
		// "mtm" and "msb" are copied as ints with no range check, so zero or negative values are
		// kept as sent.
		this.mtm = getJsonIntValue(jsonObject, "mtm");
		this.msb = getJsonIntValue(jsonObject, "msb");
		this.ts = getJsonBooleanValue(jsonObject, "ts");
		this.uu = getJsonStringValue(jsonObject, "uu");
	}

	public DebugUploadTriggerType getUtt()
	{
		return utt;
	}

	public void setUtt(DebugUploadTriggerType uploadTriggerType)
	{
		this.utt = uploadTriggerType;
	}

	public DebugTriggerEvent getTe()
	{
		return te;
	}

	public void setTe(DebugTriggerEvent triggerEvent)
	{
		this.te = triggerEvent;
	}

	public DebugLevel getL()
	{
		return l;
	}

	public void setL(DebugLevel level)
	{
		this.l = level;
	}

	public int getMtm()
	{
		return mtm;
	}

	public void setMtm(int maxTimeMinutes)
	{
		this.mtm = maxTimeMinutes;
	}

	public int getMsb()
	{
		return msb;
	}

	public void setMsb(int maxSizeBytes)
	{
		this.msb = maxSizeBytes;
	}

	public boolean isTs()
	{
		return ts;
	}

	public void setTs(boolean traceSockets)
	{
		this.ts = traceSockets;
	}

	public String getUu()
	{
		return uu;
	}

	public void setUu(String uploadUrl)
	{
		this.uu = uploadUrl;
	}

	@Override
	public String toString()
	{
		return "DebugInstruction{" + "uploadTriggerType=" + utt + ", triggerEvent=" + te + ", level=" + l + ", maxTimeMinutes="
				+ mtm + ", maxSizeBytes=" + msb + ", traceSockets=" + ts + ", uploadUrl='" + uu + '\'' + '}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		// A null enum or a null "uu" drops that key here, since org.json's put removes a key whose
		// value is null.
		JSONObject json = new JSONObject();
		json.put("utt", this.utt);
		json.put("te", this.te);
		json.put("l", this.l);
		json.put("mtm", this.mtm);
		json.put("msb", this.msb);
		json.put("ts", this.ts);
		json.put("uu", this.uu);

		return json;
	}

	/**
	 * Numbers and booleans are emitted as quoted strings. A null "utt" becomes the text "null",
	 * which the constructor cannot read back; a null "te" or "l" is written empty and a null "uu"
	 * is left out.
	 */
	@Override
	public String toJsonString() throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"utt\":\"").append(utt).append("\",");
		sb.append("\"te\":\"").append(te == null ? "" : te.toString()).append("\",");
		sb.append("\"l\":\"").append(l == null ? "" : l.toString()).append("\",");
		sb.append("\"mtm\":\"").append(mtm).append("\",");
		sb.append("\"msb\":\"").append(msb).append("\",");
		sb.append("\"ts\":\"").append(ts).append("\"");
		if (uu != null)
		{
			sb.append(",\"uu\":\"").append(uu).append("\"");
		}
		sb.append("}");
		return sb.toString().replace("/", "\\/");
	}
}
