/*
 * Declares only the sensor's two states and the listener that receives each change together with
 * the raw distance reading.
 */
package com.oblezo.android.pico.sensors;

/**
 * The proximity sensor as the call screen hears of it: whether something (the ear) is close to
 * the screen, with the distance the sensor reported.
 */
public class ProximitySensor {

	public enum SensorValue {
		CLOSE,
		FAR
	}

	public interface ProximityChangeListener {
		void onProximityChanged(SensorValue sensorValue, float proximityValue);
	}
}
