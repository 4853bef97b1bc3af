package com.oblezo.miniphone;

/**
 * Supplies location data to the phone on request.
 */
public interface GeolocationCallback {

	/** 
	 * Reports geolocation to the owner phone. 
	 * Implementation should try to get fresh current location when this function is
	 * called and should report current data to caller.
	 * 
	 * @return instance of {@link GeolocationData} when operation is
	 *         completed, or "null" on error or canceled operation.
	 */
	public GeolocationData getGeolocation();
}
