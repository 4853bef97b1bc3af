/*
 * Holds one type/value pair of a login or signup result. It can be built from fields or read from
 * a JSONObject, and it writes itself back to JSON in either form. Identity depends on type alone.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic attribute of a login or signup result: a type (its key) and a value. Two attributes
 * are equal when their types are, so a set holds one value per type.
 */
public class BClientAttribute extends BaseJsonObject implements Jsonable, Serializable
{
	private String	type;
	private String	value;

	public BClientAttribute()
	{
	}

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public BClientAttribute(String type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public BClientAttribute(JSONObject jsonObject)
	{
		// Reads both fields through BaseJsonObject's getJsonStringValue.
		this.type = getJsonStringValue(jsonObject, "type");
		this.value = getJsonStringValue(jsonObject, "value");
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BClientAttribute that = (BClientAttribute) o;
		// The value takes no part in equality. Two attributes with null types are equal.
		return type != null ? type.equals(that.type) : that.type == null;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the type to stay consistent with equals; a null type gives 0.
		return type != null ? type.hashCode() : 0;
	}

	@Override
	public String toString()
	{
		return "ClientAttribute{" + "type='" + type + '\'' + ", value='" + value + '\'' + '}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		// A null type or value leaves that key out, since org.json's put removes a key when given
		// null.
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("value", value);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException
	{
		// Builds the text by hand, then escapes every slash as \/. For example, value a/b is
		// written as "a\/b".
		return ("{\"type\":\"" + type + "\",\"value\":\"" + value + "\"}").replace("/", "\\/");
	}
}
