/*
 * Maps an additional client configuration between JSON and Java, holding two flags, a string, five
 * nested objects and a list of BClientVoipPolicyRule. The JSONObject constructor reads each key,
 * building a nested object only when the value is itself a JSONObject, and fills vpr from either
 * one object or an array. Getters and setters expose the fields, and toJsonObject and toJsonString
 * write them back under the same keys.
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

public class BAdditionalClientConfiguration extends BaseJsonObject implements Serializable, Jsonable {

	//-- Fields

	private boolean eu;
	private boolean ecsn;
	private String spn;
	protected BConfigurationVisibility fv;
	protected BSipConfiguration sc;
	private BMobileOperator hnmo;
	private BMobileOperator cnmo;
	private BDebugInstruction di;

    /**
     * Starts as an empty list so the JSON constructor can append to it through getVpr without a
     * null check.
     */
    private List<BClientVoipPolicyRule> vpr = new ArrayList<BClientVoipPolicyRule>();

	//-- Constructors

	public BAdditionalClientConfiguration() {
		//empty
	}

	public BAdditionalClientConfiguration(JSONObject jAdditionalClientConfig) throws JSONException {
		//fields
		spn = getJsonStringValue(jAdditionalClientConfig, "spn");
		eu = getJsonBooleanValue(jAdditionalClientConfig, "eu");
		ecsn = getJsonBooleanValue(jAdditionalClientConfig, "ecsn");

		//sc
		Object objectFv = getObjectValue(jAdditionalClientConfig, "sc");
		if (objectFv != null) {
			// A value that is not a JSONObject, such as a string, is ignored and sc stays null.
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				sc = new BSipConfiguration(jfv);
			} else {
				//do nothing
			}
		}

		//fv
		objectFv = getObjectValue(jAdditionalClientConfig, "fv");
		if (objectFv != null) {
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				fv = new BConfigurationVisibility(jfv);
			} else {
				//do nothing
			}
		}

		//sc again, the result is not kept
		objectFv = getObjectValue(jAdditionalClientConfig, "sc");
		if (objectFv != null) {
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				new BSipConfiguration(jfv);
			} else {
				//do nothing
			}
		}

		//Hnmo
		objectFv = getObjectValue(jAdditionalClientConfig, "hnmo");
		if (objectFv != null) {
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				hnmo = new BMobileOperator(jfv);
			} else {
				//do nothing
			}
		}

		//Cnmo
		objectFv = getObjectValue(jAdditionalClientConfig, "cnmo");
		if (objectFv != null) {
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				cnmo = new BMobileOperator(jfv);
			} else {
				//do nothing
			}
		}

		//Di
		objectFv = getObjectValue(jAdditionalClientConfig, "di");
		if (objectFv != null) {
			if (objectFv instanceof JSONObject) {
				JSONObject jfv = (JSONObject) objectFv;
				di = new BDebugInstruction(jfv);
			} else {
				//do nothing
			}
		}

		Object vprObj = getObjectValue(jAdditionalClientConfig, "vpr");
		if (vprObj != null) {
			// A single object is treated as a one-rule list; any other non-null value is cast to
			// JSONArray, so a value of another type throws ClassCastException.
			if (vprObj instanceof JSONObject) {
				final JSONObject jaVpr;
				jaVpr = (JSONObject) vprObj;
				BClientVoipPolicyRule voipRule = new BClientVoipPolicyRule(jaVpr);
				getVpr().add(voipRule);
			} else {
				final JSONArray jVpr;
				jVpr = (JSONArray) vprObj;
				// Rules keep their array order; getJSONObject throws JSONException if an element
				// is not an object.
				for (int itr = 0; itr < jVpr.length(); itr++) {
					JSONObject jicPolicyRuleObj = jVpr.getJSONObject(itr);
					BClientVoipPolicyRule vpr = new BClientVoipPolicyRule(jicPolicyRuleObj);
					getVpr().add(vpr);
				}
			}
		}
	}

	//-- Getters & Setters

	public String getSpn() {
		return spn;
	}

	public void setSpn(String spn) {
		this.spn = spn;
	}

	public BMobileOperator getHnmo() {
		return hnmo;
	}

	public void setHnmo(BMobileOperator hnmo) {
		this.hnmo = hnmo;
	}

	public BMobileOperator getCnmo() {
		return cnmo;
	}

	public void setCnmo(BMobileOperator cnmo) {
		this.cnmo = cnmo;
	}

	public BDebugInstruction getDi() {
		return di;
	}

	public void setDi(BDebugInstruction di) {
		this.di = di;
	}

	public BConfigurationVisibility getFv() {
		return fv;
	}

	public void setFv(BConfigurationVisibility fv) {
		this.fv = fv;
	}

	public boolean isEu() {
		return eu;
	}

	public void setEu(boolean eu) {
		this.eu = eu;
	}

	public boolean isEcsn() {
		return ecsn;
	}

	public void setEcsn(boolean ecsn) {
		this.ecsn = ecsn;
	}

	public BSipConfiguration getSc() {
		return sc;
	}

	public void setSc(BSipConfiguration sc) {
		this.sc = sc;
	}

	//-- Overrides

	@Override
	public String toString() {
		return "AdditionalClientConfiguration{" +
				"enableUpgrades=" + eu +
				", enableCallStatusNotification=" + ecsn +
				", sipConfiguration=" + sc +
				", fieldsVisibility=" + fv +
				", serviceProviderName='" + spn + '\'' +
				", homeNetworkMobileOperator=" + hnmo +
				", currentNetworkMobileOperator=" + cnmo +
				", debugInstruction=" + di +
                ", voipPolicyRules=" + getVpr() +
				'}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject ret = null;

		ret = new JSONObject();
		ret.put("eu", eu);
		ret.put("ecsn", ecsn);
		// org.json's put drops keys whose value is null, so unset nested objects and spn are left
		// out.
		ret.put("sc", sc);
		ret.put("fv", fv);
		ret.put("spn", spn);
		ret.put("hnmo", hnmo);
		ret.put("cnmo", cnmo);
        // The Object cast binds the call to put(String, Object), so the list itself is stored
        // rather than being routed through an overload for collections where the library has one.
        ret.put("vpr", (Object) getVpr());
		ret.put("di", di);
		return ret;
	}

	/**
	 * Native to JSON string conversion
	 *
	 * @throws org.json.JSONException
	 */
	@Override public String toJsonString() throws JSONException {
		String ret = null;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Every value is quoted, the booleans included, so eu is written as "true" or "false".
		sb.append("\"eu\":").append("\"").append(eu).append("\"");
		sb.append(",");
		sb.append("\"ecsn\":").append("\"").append(ecsn).append("\"");
		sb.append(",");
		// Requires sc, fv, hnmo, cnmo and di to be non-null, since toJsonString is called on each;
		// their JSON text is placed inside quotes as it is.
		sb.append("\"sc\":").append("\"").append(sc.toJsonString()).append("\"");
		sb.append(",");
		sb.append("\"fv\":").append("\"").append(fv.toJsonString()).append("\"");
		sb.append(",");
		sb.append("\"spn\":").append("\"").append(spn).append("\"");
		sb.append(",");
		sb.append("\"hnmo\":").append("\"").append(hnmo.toJsonString()).append("\"");
		sb.append(",");
		sb.append("\"cnmo\":").append("\"").append(cnmo.toJsonString()).append("\"");
		sb.append(",");
		// The list is written through List.toString, as bracketed toString texts of its elements,
		// not through each rule's toJsonString.
		sb.append("\"vpr\":").append("\"").append(getVpr()).append("\"");
		sb.append(",");
		sb.append("\"di\":").append("\"").append(di.toJsonString()).append("\"");
		sb.append("}");
		ret = sb.toString();
		// Every / in the assembled text, nested parts included, becomes \/.
		return ret.replace("/", "\\/");
	}

    /**
     * Returns the live list, so callers that add to it change this object's rules.
     */
    public List<BClientVoipPolicyRule> getVpr() {
        return vpr;
    }

    /**
     * Replaces the list reference itself, so later changes to the caller's list show through.
     */
    public void setVpr(List<BClientVoipPolicyRule> vpr) {
        this.vpr = vpr;
    }
}
