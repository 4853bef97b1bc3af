/*
 * Wraps an ordered list of blocklist instructions and serializes it back to JSON. The list is
 * built either from a Java list or from the instructions value of a JSON object, and on input that
 * value may be one object or an array. Both serializers write the instructions under that same
 * key. Callers read the list through an unmodifiable view, so only the constructors fill it.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of black list manipulation instructions.
 */
class BlackListManipulationList extends BaseJsonObject implements Jsonable {

    /**
     * Constructors append to this list, and nothing else in the class changes it after
     * construction.
     */
    private final List<BlackListManipulationInstruction> instructions = new ArrayList<BlackListManipulationInstruction>();

    BlackListManipulationList(List<BlackListManipulationInstruction> instructions) {
        // Copies the elements, so later changes to the caller's list do not reach this one; a null
        // list makes addAll throw NullPointerException.
        this.instructions.addAll(instructions);
    }

    BlackListManipulationList(JSONObject jsonBlackList) throws JSONException {
        // "instructions" may hold a single object or an array of objects
        final Object jsonInstructions = getObjectValue(jsonBlackList, "instructions");
        // A null value leaves the list empty rather than failing.
        if (jsonInstructions != null) {
            if (jsonInstructions instanceof JSONObject) {
                final JSONObject jsonInstruction = (JSONObject) jsonInstructions;
                instructions.add(new BlackListManipulationInstruction(jsonInstruction));
            } else {
                // Anything other than a JSONObject is cast to JSONArray, so a value of another
                // type, such as a string, throws ClassCastException.
                final JSONArray jsonInstructionsArray = (JSONArray) jsonInstructions;
                for (int i = 0; i < jsonInstructionsArray.length(); i++) {
                    // An array element that is not an object makes getJSONObject throw
                    // JSONException, and the whole parse fails.
                    final JSONObject jsonInstruction = jsonInstructionsArray.getJSONObject(i);
                    instructions.add(new BlackListManipulationInstruction(jsonInstruction));
                }
            }
        }
    }

    List<BlackListManipulationInstruction> getInstructions() {
        // Read-only view backed by the list, so callers see the instructions but cannot add or
        // remove any.
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonCategoryList = new JSONObject();
        writeList(jsonCategoryList, "instructions", instructions);
        return jsonCategoryList;
    }

    @Override
    public String toJsonString() throws JSONException {
        final StringBuilder categoryListBuilder = new StringBuilder();
        categoryListBuilder.append("{");
        // An empty list gives {} with no instructions key at all.
        if (!instructions.isEmpty()) {
            categoryListBuilder.append("\"instructions\":");
            categoryListBuilder.append(jsonCollectionStr(instructions, true));
        }
        categoryListBuilder.append("}");
        return categoryListBuilder.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "BlackListManipulationList, instructions=" + instructions + "}";
    }

}
