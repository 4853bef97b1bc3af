/*
 * Flat copy of a Location's provider, time, accuracy and coordinates, kept as JSON in preferences;
 * getLocation rebuilds a new Location from them, without other fields such as altitude or speed.
 */
package com.oblezo.android.pico.location;

import android.location.Location;

public class LocationHolder {

	String provider;
	long time;
	float accuracy;
	double latitude;
	double longitude;

	public LocationHolder(Location location){
		provider = location.getProvider();
		time = location.getTime();
		accuracy = location.getAccuracy();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public Location getLocation(){
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

}
