/*
 * Reads the popup's signed flag and text from a JSON reply into two public final fields, set once
 * in the constructor.
 */
package com.ixlator.android.cmmsclient.api;

import org.json.JSONObject;

/**
 * Class representing the popup (terms) notification waiting for the user and whether the user
 * already signed it.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiGetPopupResponse extends BaseCmmsObject {

    public final boolean popupSigned;
    public final String popupText;

    /**
     * Missing keys give an unsigned popup without text; a null object (a reply that is not a JSON
     * object) gives the same.
     */
    public CmmsApiGetPopupResponse(JSONObject json) {
        // optBoolean also accepts the strings "true" and "false" in any case. Any other value
        // reads as false.
        popupSigned = json != null && json.optBoolean("popupSigned");
        popupText = json == null || json.isNull("popupText") ? null : json.optString("popupText");
    }
}
