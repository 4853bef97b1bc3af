// Stand-in for Google Play services' ConnectionResult (sign-in/location service not available here):
// the type the connection-failed callback names.
package com.google.android.gms.common;

/**
 * Carries no error code, unlike Play services' ConnectionResult.
 */
public class ConnectionResult {
}
