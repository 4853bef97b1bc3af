/*
 * Holds the enum types shared by distribution requests and client configurations. Each is a plain
 * set of names with no fields or methods, so a constant's name is its only identity.
 */
package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations shared by the distribution (CMS) requests and client configurations. Values travel
 * by constant name, so the names must match the server's exactly.
 */
public class DistributionEnums {

    /**
     * Connection used by the device when it sends a request.
     */
    public enum MobileTransports {
        /**
         * Describes the connection of a single request, unlike NetworkType, which describes the
         * cellular radio technology.
         */
        WIFI, CELLULAR, UNKNOWN
    }

    /**
     * Radio technology of the cellular network.
     */
    public enum NetworkType {
        /**
         * WIFI here is a constant of NetworkType and is separate from MobileTransports.WIFI; the
         * two are not interchangeable.
         */
        GPRS, EDGE, UMTS, HSPA, LTE, WIFI, UNKNOWN
    }

    /**
     * Which network the client may use for calls.
     */
    public enum ConnectionPolicy {
        /**
         * USER_CONTROLLED leaves the choice of network to the user.
         */
        WIFI_ONLY, WIFI_AND_CELLULAR, USER_CONTROLLED
    }

    /**
     * How DTMF digits are sent during a call.
     */
    public enum DtmfSendMode {
        /**
         * RTP_INBAND and RTP_OUTOFBAND both carry digits over RTP, while SIP sends them in
         * signalling.
         */
        RTP_INBAND, RTP_OUTOFBAND, SIP
    }

    /**
     * Whether the client starts with the device, and whether the user may change it.
     */
    public enum AutoStartupMode {
        /**
         * USER_CONTROLLED lets the user decide whether the client starts with the device.
         */
        ENABLED, DISABLED, USER_CONTROLLED
    }

    /**
     * Transport used for a feature such as SMS or balance information.
     */
    public enum FeatureTransportTypes {
        /**
         * SIP here is separate from DtmfSendMode.SIP and PresenceTypes.SIP, although the names are
         * the same.
         */
        SIP, WEBSERVICES
    }

    /**
     * Presence service offered to the client.
     */
    public enum PresenceTypes {
        /**
         * NONE means no presence service is offered.
         */
        NONE, SIP, XMPP
    }

    /**
     * How the access number of a two-stage dial is delivered to the client.
     */
    public enum TwoStageDialingDeliveryMethod {
        /**
         * Each constant names a channel that carries the access number.
         */
        CONFIGURATION, SMS, WEBSERVICES
    }

    /**
     * How the client picks the access point for data.
     */
    public enum ApnSelectionPolicy {
        /**
         * DEFAULT, CONFIGURED and USER_CONTROLLED name who chooses the access point.
         */
        DEFAULT, CONFIGURED, USER_CONTROLLED
    }

    /**
     * Content pages a client may request at login.
     */
    public enum ContentPageType {
        /**
         * Only HELP and ABOUT pages can be requested.
         */
        HELP, ABOUT
    }
}
