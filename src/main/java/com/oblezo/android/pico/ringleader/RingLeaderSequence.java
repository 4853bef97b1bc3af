/*
 * Turns the exact texts Order, Random, Simultaneous and LeastUsed into constants; any other text,
 * including a different letter case, gives null.
 */
package com.oblezo.android.pico.ringleader;

public enum RingLeaderSequence {

	ORDER, RANDOM, SIMULTANEOUS, LEAST_USED;

	public static RingLeaderSequence getSequence(String s) {
		if (s.equals("Order")) {
			return ORDER;
		}
		if (s.equals("Random")) {
			return RANDOM;
		}
		if (s.equals("Simultaneous")) {
			return SIMULTANEOUS;
		}
		if (s.equals("LeastUsed")) {
			return LEAST_USED;
		}
		return null;
	}
}
