/*
 * Plain holder for one recognized person: type, first and last name, their prompts, a confidence
 * and a device, all kept as strings. It is filled field by field or copied from the first result
 * of an AcNlpRecognitionResult, and no value is parsed or validated.
 */
package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;

public class VREInfoObject {

    public static final String TYPE_PRIVATE = "private";
    /**
     * VREContactObject.createEnterpriseContact stores this value as contactType.
     */
    public static final String TYPE_ENTERPRISE = "E";

    /**
     * Fields are public and also exposed through getters and setters; both routes read and write
     * the same storage.
     */
    public String type;
    public String firstname;
    public String lastname;
    public String firstnameprompt;
    public String lastnameprompt;
    /**
     * Kept as text, so callers must parse it before comparing scores.
     */
    public String confidence;
    public String device;


    /**
     * Leaves every field null.
     */
    public VREInfoObject() {
    }

    public VREInfoObject(String type, String firstname, String lastname,
                         String firstnameprompt, String lastnameprompt, String confidence,
                         String deviceType) {
        this.type = type;
        this.firstname = firstname;
        this.lastname = lastname;
        this.firstnameprompt = firstnameprompt;
        this.lastnameprompt = lastnameprompt;
        this.confidence = confidence;
        this.device = deviceType;
    }

    /**
     * A null result leaves every field null instead of throwing.
     */
    public VREInfoObject(AcNlpRecognitionResult voiceDialerResult) {
        if (voiceDialerResult == null) {
            return;
        }

        // Only the first result is copied and any others are ignored, so the result list must hold
        // at least one entry.
        AcNlpUserResult result = voiceDialerResult.getResults().get(0);
        this.type = result.type;
        this.firstname = result.firstname;
        this.lastname = result.lastname;
        this.firstnameprompt = result.firstnameprompt;
        this.lastnameprompt = result.lastnameprompt;
        this.confidence = result.confidence;
        this.device = result.device;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFirstnameprompt() {
        return firstnameprompt;
    }

    public void setFirstnameprompt(String firstnameprompt) {
        this.firstnameprompt = firstnameprompt;
    }

    public String getLastnameprompt() {
        return lastnameprompt;
    }

    public void setLastnameprompt(String lastnameprompt) {
        this.lastnameprompt = lastnameprompt;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String deviceType) {
        this.device = deviceType;
    }

    @Override
    public String toString() {
        return "VREInfoObject [type=" + type + ", firstname=" + firstname
                + ", lastname=" + lastname + ", firstnameprompt="
                + firstnameprompt + ", lastnameprompt=" + lastnameprompt
                + ", confidence=" + confidence + ", device=" + device + "]";
    }


}
