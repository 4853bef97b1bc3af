/*
 * Returns a new nine-byte array on every call.
 */
package com.oblezo.android.pico;

public abstract class BuildInfo {

	static public byte[] getKSP() {
		return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	}
}
