/*
 * An unchecked exception with no message or fields of its own.
 */
package com.oblezo.android.pico.policy;

public class LocationServiceNotIncludeException extends RuntimeException
{
}
