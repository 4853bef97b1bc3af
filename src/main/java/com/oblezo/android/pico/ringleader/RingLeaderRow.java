/*
 * A common view of groups and accounts, which lets getRows mix both in one list.
 */
package com.oblezo.android.pico.ringleader;

public interface RingLeaderRow {

	public String getName();

	public String getExtension();

	public boolean isActive();

}
