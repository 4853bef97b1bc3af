/*
 * Holds one number rewriting rule made of three values: a regular expression, a count of
 * characters to remove and a prefix to add. The rule is built either directly from those values or
 * from a JSON object, and read back through getters.
 */
package com.oblezo.cmms;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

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
   * Reads the three values from the JSON keys regularExpression, charactersToRemove and
   * prefixToAdd, using the helper methods inherited from BaseJsonObject.
   */
  public NumberManipulationRules(JSONObject jsonObject) {
    this.regularExpression = getJsonStringValue(jsonObject, "regularExpression");
    this.charactersToRemove = getJsonIntValue(jsonObject, "charactersToRemove");
    this.prefixToAdd =  getJsonStringValue(jsonObject, "prefixToAdd");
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
    return "NumberManipulationRules{regularExpression=" + regularExpression
        + ", charactersToRemove=" + charactersToRemove + ", prefixToAdd=" + prefixToAdd + '}';
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return null;
  }
}
