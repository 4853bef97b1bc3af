/*
 * Holds an open or closed presence value. The String constructor lowercases its input before
 * valueOf, so "OPEN" parses, while any other text throws IllegalArgumentException.
 */
package com.oblezo.miniphone;

public class PresenceStatus {
	public PresenceValue status;
	
	public enum PresenceValue {
		open,
		closed
	}
	public PresenceStatus(PresenceValue stat) {
		status = stat;
	}
	
	public PresenceStatus(String value) {
		status = PresenceValue.valueOf(value.toLowerCase());
	}
	
	@Override
	public String toString() {
		return status.name();
	}
}
