package com.oblezo.miniphone;

/**
 * Holds one location report: a PIDF-LO XML body and an optional provider URL, which may be null.
 */
public class GeolocationData {
	/** XML body for PIDF LO */
	public String xml;

	/** Location URL that is specified by the provider */
	public String url;
	
	/** Create instance with geolocation data. 
	 * @param pidflo is PIDF XML body
	 * @param locUrl is URL of geolocation that is determined by provider. Can be null.
	 */
	public GeolocationData(String pidflo, String locUrl) {
		xml = pidflo;
		url = locUrl;
	}
} // GeolocationData
