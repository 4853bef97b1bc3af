package com.oblezo.ws.hostlynx;

/**
 * Defines the different account provisional statuses of hostLynx. <br/>
 * The statuses are ordered from most strict (lowest value) to least strict (highest value).
 */
public enum ProvisionalStatus {

	/**
	 * The most strict status.
	 */
	CLOSED(10, "Closed"),
	LOCKED(20, "Locked"),
	SEMI_LOCKED(30, "Semi Locked"),

	/**
	 * The least strict status.
	 */
	ACTIVE(40, "Active");
	
	private final int intValue;
	
	private final String displayName;

	/**
	 * Returns the more strict (lower valued) of the two given statuses.
	 */
	public static ProvisionalStatus mostStrict(
			final ProvisionalStatus provisionalStatuses1, final ProvisionalStatus provisionalStatuses2) {
		// This also covers two nulls, which return null; a single null throws on getIntValue().
		if(provisionalStatuses1 == provisionalStatuses2){
			return provisionalStatuses1;
		}
		// A lower value means stricter, e.g. LOCKED (20) and ACTIVE (40) give LOCKED.
		int intValue = Math.min(provisionalStatuses1.getIntValue(), provisionalStatuses2.getIntValue());			
		return getEnumFromInt(intValue);
	}
	
	/**
	 * Only the four defined values map to a status; any other value throws.
	 */
	public static ProvisionalStatus getEnumFromInt(int iValue) {
		ProvisionalStatus ret;
		switch(iValue) {
			case 10:
				ret = ProvisionalStatus.CLOSED;
				break;
			case 20:
				ret = ProvisionalStatus.LOCKED;
				break;
			case 30:
				ret = ProvisionalStatus.SEMI_LOCKED;
				break;
			case 40:
				ret = ProvisionalStatus.ACTIVE;
				break;
			default: throw new IllegalArgumentException("Illegal int value " + iValue);
		}
		return ret;
	}

	private ProvisionalStatus(final int intValue, final String displayName) {
		this.displayName = displayName;
		this.intValue = intValue;
	}
	
	public String getDispalyName() {
		return displayName;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	public int getIntValue() {
		return intValue;
	}
}
