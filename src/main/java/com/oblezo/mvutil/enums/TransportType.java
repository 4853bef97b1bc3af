/*
 * Lists the three SIP transports, whose names match the provisioning and settings text.
 */
package com.oblezo.mvutil.enums;

/**
 * SIP signalling transport as the provisioning data and the settings name it ("UDP", "TCP", "TLS").
 */
public enum TransportType {
    UDP, TCP, TLS
}
