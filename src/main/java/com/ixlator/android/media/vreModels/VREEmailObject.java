/*
 * An immutable pair set by the constructor; there are no getters, so only toString shows the type
 * and address.
 */
package com.ixlator.android.media.vreModels;

/**
 * One e-mail address of a contact with its type label.
 */
public class VREEmailObject
{
    private String type;
    private String email;

    public VREEmailObject(String type, String email) {
        this.type = type;
        this.email = email;
    }

    @Override
    public String toString() {
        return "VREEmailObject{" +
                "type='" + type + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
