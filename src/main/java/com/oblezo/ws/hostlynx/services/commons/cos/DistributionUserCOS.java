/*
 * Groups the class-of-service enums of a distribution user.
 */
package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class-of-service definitions of a distribution user.
 */
public class DistributionUserCOS {

    /**
     * How a provisioned setting is shown to the user: editable, shown read-only, or hidden.
     */
    public enum FieldVisibilityStatus {
        /**
         * READ_ONLY_HIDDEN combines a read-only setting with not showing it.
         */
        READ_WRITE, READ_ONLY, READ_ONLY_HIDDEN
    }
}
