/*
 * Holds one phone-number rewriting rule: a regular expression, a count of characters to remove and
 * a prefix to add, built either directly or from JSON. The fields have no setters, so a rule is
 * only read through its getters once built.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberManipulationRules extends BaseJsonObject implements Jsonable, Serializable {
	private String regularExpression;
	private int charactersToRemove;
	private String prefixToAdd;

	public NumberManipulationRules(String regularExpression, int charactersToRemove, String prefixToAdd) {
		this.regularExpression = regularExpression;
		this.charactersToRemove = charactersToRemove;
		this.prefixToAdd = prefixToAdd;
	}

	/**
	 * Reads the three fields by their JSON key names and applies no conversion or validation to
	 * the values.
	 */
	public NumberManipulationRules(JSONObject jsonObject){
		regularExpression = this.getJsonStringValue(jsonObject, "regularExpression");
		charactersToRemove = this.getJsonIntValue(jsonObject, "charactersToRemove");
		prefixToAdd = this.getJsonStringValue(jsonObject, "prefixToAdd");
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		return null;
	}

	public String getRegularExpression() {
		return regularExpression;
	}

	public int getCharactersToRemove() {
		return charactersToRemove;
	}

	public String getPrefixToAdd() {
		return prefixToAdd;
	}

	@Override
	public String toString() {
		return "NumberManipulationRules{" +
				"regularExpression=" + regularExpression +
				", charactersToRemove=" + charactersToRemove +
				", prefixToAdd=" + prefixToAdd +
				'}';
	}
}
