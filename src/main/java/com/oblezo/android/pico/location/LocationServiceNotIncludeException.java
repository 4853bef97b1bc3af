/*
 * Unchecked exception with no message, declared by ACLocationManagerWrapper.getInstance.
 */
package com.oblezo.android.pico.location;

public class LocationServiceNotIncludeException extends RuntimeException {
	public LocationServiceNotIncludeException(){
		super();
	}

}
