/*
 * Holds the result of a keep-alive call: two tokens, a success flag, an optional failure reason
 * and an optional list of client messages. The JSONObject constructor parses these from short keys
 * and accepts the messages as either one object or an array. toJsonObject and toJsonString write
 * the fields back and share messagesToJsonArray for the list.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BKeepAliveResultWrapper extends BaseJsonObject implements Jsonable, Serializable
{
	private String						at;
	private String						st;
	private boolean						or;
	private OperationFailureReasons		fr;
	private List<BClientMessage>		msg;

	public BKeepAliveResultWrapper()
	{
	}

	public BKeepAliveResultWrapper(JSONObject jsonObject) throws JSONException
	{
		this.at = getJsonStringValue(jsonObject, "at");
		this.st = getJsonStringValue(jsonObject, "st");
		this.or = getJsonBooleanValue(jsonObject, "or");

		// A null or empty "fr" leaves fr null, while a name that matches no
		// OperationFailureReasons constant throws IllegalArgumentException.
		String failureReasonRaw = this.getJsonStringValue(jsonObject, "fr");
		if (failureReasonRaw != null && !failureReasonRaw.equals(""))
		{
			this.fr = OperationFailureReasons.valueOf(failureReasonRaw);
		}

		// One message object gives a one-element list. An array keeps its order and any
		// duplicates, so three entries give a list of size three. Any other non-null type fails
		// the JSONArray cast.
		Object msgObj = getObjectValue(jsonObject, "msg");
		if (msgObj != null)
		{
			msg = new ArrayList<BClientMessage>();
			if (msgObj instanceof JSONObject)
			{
				JSONObject msgJsonObject = (JSONObject) msgObj;
				BClientMessage message = new BClientMessage(msgJsonObject);
				msg.add(message);
			}
			else
			{
				JSONArray arr = (JSONArray) msgObj;
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject obj = arr.getJSONObject(i);
					BClientMessage message = new BClientMessage(obj);
					msg.add(message);
				}
			}
		}
	}

	public BKeepAliveResultWrapper(String authorizationToken)
	{
		this.at = authorizationToken;
	}

	public List<BClientMessage> getMsg()
	{
		// Returns the stored list itself, so callers can change the messages this result holds.
		return msg;
	}

	/**
	 * Package-private; it creates the list on first use, so messages can be added after the
	 * no-argument constructor.
	 */
	void addMessage(BClientMessage message)
	{
		if (this.msg == null)
		{
			msg = new ArrayList<BClientMessage>();
		}
		msg.add(message);
	}

	public void setMsg(List<BClientMessage> messages)
	{
		this.msg = messages;
	}

	public String getAt()
	{
		return at;
	}

	public void setAt(String authorizationToken)
	{
		this.at = authorizationToken;
	}

	public String getSt()
	{
		return st;
	}

	public void setSt(String serverToken)
	{
		this.st = serverToken;
	}

	public boolean isOr()
	{
		return or;
	}

	public void setOr(boolean operationResult)
	{
		this.or = operationResult;
	}

	public OperationFailureReasons getFr()
	{
		return fr;
	}

	public void setFr(OperationFailureReasons failureReason)
	{
		this.fr = failureReason;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("KeepAliveResultWrapper");
		sb.append("{at='").append(at).append('\'');
		sb.append(", st='").append(st).append('\'');
		sb.append(", or=").append(or);
		sb.append(", fr=").append(fr);
		// A null list prints "no messages", while an empty list prints "msg=[]".
		if (this.msg != null)
		{
			sb.append(", msg=").append(msg);
		}
		else
		{
			sb.append(", no messages");
		}
		sb.append('}');
		return sb.toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("at", this.at);
		json.put("st", this.st);
		json.put("or", this.or);
		json.put("fr", this.fr);
		// The list is written as a JSON array of message objects; a null list leaves the key out.
		json.put("msg", this.msg == null ? null : messagesToJsonArray());
		return json;
	}

	/**
	 * Must be called only with msg non-null, as both callers check. Each message is written
	 * through its Jsonable toJsonObject, in list order.
	 */
	private JSONArray messagesToJsonArray() throws JSONException
	{
		JSONArray arr = new JSONArray();
		for (BClientMessage message : msg)
		{
			arr.put(((Jsonable) message).toJsonObject());
		}
		return arr;
	}

	/**
	 * Token, result and reason values are quoted, a missing reason is written as an empty string,
	 * and messages, when present, are written as a nested JSON array.
	 */
	@Override
	public String toJsonString() throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"at\":\"").append(at).append("\",\"st\":\"").append(st).append("\",\"or\":\"").append(or);
		sb.append("\",\"fr\":\"").append(fr == null ? "" : fr).append('"');
		// Slash escaping is applied to the head only, before the message array is appended, so the
		// array text is left as its own toString produces it.
		String head = sb.toString().replace("/", "\\/");
		return msg == null ? head + "}" : head + ",\"msg\":" + messagesToJsonArray() + "}";
	}
}
