/*
 * Holds the result of a combined login call as plain fields and moves it between JSON and Java.
 * The JSONObject constructor reads each short key into its field, turns the failure reason into an
 * OperationFailureReasons constant, and builds the nested configuration, UI update and attribute
 * objects. toJsonObject and toJsonString write the fields back out under the same keys. The
 * attribute set da is shared by getDa, addDa, getAttribute, setAttribute and removeAttribute:
 * addDa and setAttribute create it on first use, while getAttribute and removeAttribute treat a
 * null set as empty, so no call order is needed.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCombinedLoginResultWrapper extends BaseJsonObject implements Jsonable, Serializable
{
	private String									at;
	private String									st;
	private boolean									or;
	private OperationFailureReasons					fr;
	private boolean									ua;
	private boolean									cu;
	private String									uvfi;
	private String									ul;
	/**
	 * The defaults of true and 60 hold only after the no-argument and String constructors; the
	 * JSON constructor overwrites both with whatever the getters return for "eka" and "kasi".
	 */
	private boolean									eka				= true;
	private int										kasi			= 60;
	private BSimplifiedBasicClientConfiguration		cc;
	private BAdditionalClientConfiguration			acc;
	private String									un;
	private int										rlttl;
	private BUiInfoUpdate							uiu;
	/**
	 * Null until the JSON holds "da" or an attribute is added; when set through setDa, the
	 * caller's set is held by reference.
	 */
	private Set<BClientAttribute>					da;

	public BCombinedLoginResultWrapper()
	{
	}

	public BCombinedLoginResultWrapper(String authorizationToken)
	{
		this.at = authorizationToken;
	}
	
	public BCombinedLoginResultWrapper(JSONObject jsonObject) throws JSONException
	{
		this.at = getJsonStringValue(jsonObject, "at");
		this.st = getJsonStringValue(jsonObject, "st");
		this.or=getJsonBooleanValue(jsonObject, "or");
		
		// A null or empty "fr" leaves fr null. Any other text must exactly match an
		// OperationFailureReasons constant name, or valueOf throws IllegalArgumentException and
		// construction fails.
		String failureReasonRaw=this.getJsonStringValue(jsonObject, "fr");
		if(failureReasonRaw!=null && !failureReasonRaw.equals(""))
		{
			this.fr= OperationFailureReasons.valueOf(failureReasonRaw);
		}

		this.ua=getJsonBooleanValue(jsonObject, "ua");
		this.cu=getJsonBooleanValue(jsonObject, "cu");
		this.uvfi=getJsonStringValue(jsonObject, "uvfi");
		this.ul=getJsonStringValue(jsonObject, "ul");
		this.eka=getJsonBooleanValue(jsonObject, "eka");
		this.kasi=getJsonIntValue(jsonObject, "kasi");
		
		this.ul=getJsonStringValue(jsonObject, "ul");
		this.eka=getJsonBooleanValue(jsonObject, "eka");
		this.kasi=getJsonIntValue(jsonObject, "kasi");

		this.un = getJsonStringValue(jsonObject, "un");
		this.rlttl = getJsonIntValue(jsonObject, "rlttl");

		// Only a JSONObject value builds a nested configuration. An absent key, or a value of
		// another type, leaves cc null, and the same rule applies to "acc" and "uiu" below.
		Object ccObj = getObjectValue(jsonObject, "cc");
		if (ccObj != null && ccObj instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) ccObj;
			cc = new BSimplifiedBasicClientConfiguration(obj);
		}

		Object accObj = getObjectValue(jsonObject, "acc");
		if (accObj != null && accObj instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) accObj;
			acc = new BAdditionalClientConfiguration(obj);
		}

		Object uiInfoUpdateObj = getObjectValue(jsonObject, "uiu");
		if (uiInfoUpdateObj != null && uiInfoUpdateObj instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) uiInfoUpdateObj;
			uiu = new BUiInfoUpdate(obj);
		}

		// "da" may be a single object or an array. One object yields a one-element set, and an
		// array of three objects yields up to three elements, fewer if BClientAttribute equality
		// folds any together. A value that is neither fails the JSONArray cast with
		// ClassCastException.
		Object daObj = getObjectValue(jsonObject, "da");
		if (daObj != null)
		{
			da = new HashSet<BClientAttribute>();
			if (daObj instanceof JSONObject)
			{
				JSONObject daObjJsonObject = (JSONObject) daObj;
				BClientAttribute attribute = new BClientAttribute(daObjJsonObject);
				da.add(attribute);
			}
			else
			{
				JSONArray arr = (JSONArray) daObj;
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject obj = arr.getJSONObject(i);
					BClientAttribute attribute = new BClientAttribute(obj);
					da.add(attribute);
				}
			}
		}
	}

	public BSimplifiedBasicClientConfiguration getCc()
	{
		return cc;
	}

	public void setCc(BSimplifiedBasicClientConfiguration clientConfiguration)
	{
		this.cc = clientConfiguration;
	}

	public BAdditionalClientConfiguration getAcc()
	{
		return acc;
	}

	public void setAcc(BAdditionalClientConfiguration additionalClientConfiguration)
	{
		this.acc = additionalClientConfiguration;
	}

	public boolean isEka()
	{
		return eka;
	}

	public void setEka(boolean enableKeepAlive)
	{
		this.eka = enableKeepAlive;
	}

	public int getKasi()
	{
		return kasi;
	}

	public void setKasi(int keepAliveSecondsInterval)
	{
		this.kasi = keepAliveSecondsInterval;
	}

	public String getSt()
	{
		return st;
	}

	public void setSt(String serverToken)
	{
		this.st = serverToken;
	}

	public String getAt()
	{
		return at;
	}

	public void setAt(String authorizationToken)
	{
		this.at = authorizationToken;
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

	public boolean isUa()
	{
		return ua;
	}

	public void setUa(boolean updateAvailable)
	{
		this.ua = updateAvailable;
	}

	public boolean isCu()
	{
		return cu;
	}

	public void setCu(boolean criticalUpdate)
	{
		this.cu = criticalUpdate;
	}

	public String getUvfi()
	{
		return uvfi;
	}

	public void setUvfi(String updateVersionFullIdentifier)
	{
		this.uvfi = updateVersionFullIdentifier;
	}

	public String getUl()
	{
		return ul;
	}

	public void setUl(String updateLink)
	{
		this.ul = updateLink;
	}

	public String getUn()
	{
		return un;
	}

	public void setUn(String username)
	{
		this.un = username;
	}

	public int getRlttl()
	{
		return rlttl;
	}

	public void setRlttl(int rejectedLocationTtl)
	{
		this.rlttl = rejectedLocationTtl;
	}

	public BUiInfoUpdate getUiu()
	{
		return uiu;
	}

	public void setUiu(BUiInfoUpdate uiInfoUpdate)
	{
		this.uiu = uiInfoUpdate;
	}

	public Set<BClientAttribute> getDa()
	{
		// Returns null when da is null, which is the case after the JSON constructor if "da" was
		// absent.
		if (da == null)
		{
			return null;
		}
		// The view is read-only but live, so attributes added later through addDa or setAttribute
		// show up in a set returned earlier.
		return Collections.unmodifiableSet(da);
	}

	public void setDa(Set<BClientAttribute> dynamicAttributes)
	{
		// The caller's set is stored as is, so a later change made through either reference is
		// seen through both.
		this.da = dynamicAttributes;
	}
	
	public void addDa(BClientAttribute attribute)
	{
		if (da == null)
		{
			da = new HashSet<BClientAttribute>();
		}
		da.add(attribute);
	}

	/**
	 * Returns the value of the first attribute whose type equals the argument. It returns null
	 * when the set is null or empty, the type is null, or nothing matches. A HashSet has no fixed
	 * order, so when several attributes share a type, which one is found first is not defined.
	 */
	public String getAttribute(String type)
	{
		if (da != null && type != null && !da.isEmpty())
		{
			// For a HashSet, each element is checked at runtime. A HashMap element is matched on
			// its "type" key and answered with its "value" entry, a BClientAttribute is matched
			// through getType and getValue, and any other element type is skipped.
			if (da instanceof HashSet)
			{
				HashSet<?> l = (HashSet<?>) da;
				Iterator<?> it = l.iterator();
				Object object;
				HashMap<?, ?> hashMap;
				while (it.hasNext())
				{
					object = it.next();
					if (object instanceof HashMap)
					{
						hashMap = (HashMap<?, ?>) object;
						if (hashMap.get("type").equals(type))
						{
							return (String) hashMap.get("value");
						}
					}
					else
					{
						if (object instanceof BClientAttribute)
						{
							BClientAttribute b = (BClientAttribute) object;
							if (b.getType().equals(type))
							{
								return b.getValue();
							}
						}
					}
				}
			}
			else
			{
				Iterator<BClientAttribute> it = da.iterator();
				BClientAttribute attr;
				while (it.hasNext())
				{
					attr = it.next();
					if (attr.getType().equals(type))
					{
						return attr.getValue();
					}
				}
			}
		}
		return null;
	}

	public void setAttribute(String type, String value)
	{
		if (type == null || value == null)
		{
			return;
		}
		if (da == null)
		{
			da = new HashSet<BClientAttribute>();
		}
		BClientAttribute attribute = new BClientAttribute(type, value);
		// HashSet.add keeps an existing equal element, so the equal one is removed first to make
		// sure the new attribute, with its new value, is the one stored.
		if (da.contains(attribute))
		{
			da.remove(attribute);
		}
		da.add(attribute);
	}

	/**
	 * Removes at most one attribute: the first one iteration finds with the given type, using the
	 * same runtime element checks as getAttribute.
	 */
	public void removeAttribute(String type)
	{
		if (da == null || type == null || da.isEmpty())
		{
			return;
		}
		if (da instanceof HashSet)
		{
			HashSet<?> l = (HashSet<?>) da;
			Iterator<?> it = l.iterator();
			Object object;
			HashMap<?, ?> hashMap;
			while (it.hasNext())
			{
				object = it.next();
				if (object instanceof HashMap)
				{
					hashMap = (HashMap<?, ?>) object;
					if (hashMap.get("type").equals(type))
					{
						it.remove();
						return;
					}
				}
				else
				{
					if (object instanceof BClientAttribute)
					{
						BClientAttribute b = (BClientAttribute) object;
						if (b.getType().equals(type))
						{
							it.remove();
							return;
						}
					}
				}
			}
		}
		else
		{
			Iterator<BClientAttribute> it = da.iterator();
			BClientAttribute attr;
			while (it.hasNext())
			{
				attr = it.next();
				if (attr.getType().equals(type))
				{
					// Removing through the set rather than the iterator works only because the
					// method returns straight after, before the iterator is used again.
					da.remove(attr);
					return;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("CombinedLoginResultWrapper{").append("authorizationToken='").append(at).append('\'')
				.append(", serverToken='").append(st).append('\'').append(", operationResult=").append(or).append(", failureReason=")
				.append(fr).append(", updateAvailable=").append(ua).append(", criticalUpdate=").append(cu)
				.append(", updateVersionFullIdentifier='").append(uvfi).append('\'').append(", updateLink='").append(ul)
				.append('\'').append(", enableKeepAlive=").append(eka).append(", keepAliveSecondsInterval=").append(kasi)
				.append(", clientConfiguration=").append(cc).append(", additionalClientConfiguration=").append(acc)
				.append(", username='").append(un).append('\'').append(", rejectedLocationTtl=").append(rlttl).append(", uiInfoUpdate=")
				.append(uiu).append(", dynamicAttributes=").append(da).append('}').toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("at", this.at);
		json.put("st", this.st);
		json.put("or", this.or);
		// org.json's put removes the key when the value is null, so unset fields such as fr or cc
		// are left out of the object rather than written as null.
		json.put("fr", this.fr);
		json.put("ua", this.ua);
		json.put("cu", this.cu);
		json.put("uvfi", this.uvfi);
		json.put("ul", this.ul);
		json.put("eka", this.eka);
		json.put("kasi", this.kasi);
		json.put("un", this.un);
		json.put("rlttl", this.rlttl);
		json.put("uiu",uiu);
		json.put("cc", this.cc);
		json.put("acc", this.acc);
		// The cast makes the compiler pick put(String, Object) for the set.
		json.put("da", (Object) da);
		return json;
	}

	/**
	 * Builds the text by hand with every value, booleans and numbers included, inside quotes. It
	 * calls toJsonString on cc, acc and uiu directly, so all three must be non-null here. At the
	 * end, each forward slash becomes \/, which JSON readers treat as the same character.
	 */
	@Override
	public String toJsonString() throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"at\":\"").append(at).append("\",\"st\":\"").append(st).append("\",\"or\":\"").append(or);
		sb.append("\",\"fr\":\"").append(fr).append("\",\"ua\":\"").append(ua).append("\",\"cu\":\"").append(cu);
		sb.append("\",\"uvfi\":\"").append(uvfi).append("\",\"ul\":\"").append(ul).append("\",\"eka\":\"").append(eka);
		sb.append("\",\"kasi\":\"").append(kasi).append("\",");
		sb.append("\"cc\":\"").append(cc.toJsonString()).append("\",");
		sb.append("\"acc\":\"").append(acc.toJsonString()).append("\",");
		sb.append("\"kasi\":\"").append(kasi).append("\",");
		sb.append("\"da\":\"").append(da).append("\",");
		sb.append("\"rlttl\":\"").append(rlttl).append("\",");
		sb.append("\"uiu\":\"").append(uiu.toJsonString()).append("\",}");
		return sb.toString().replace("/", "\\/");
	}
}
