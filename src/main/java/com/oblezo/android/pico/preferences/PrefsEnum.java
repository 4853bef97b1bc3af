/*
 * Defines call-interception states, each with a fixed int code that converts both ways through
 * getValue and findValue.
 */
package com.oblezo.android.pico.preferences;

public class PrefsEnum {

	public static enum CallInterceptionState {
		ENABLED_BY_USER(0), DISABLED_BY_USER(1), DISABLED_BY_SERVER(2);
		
		private final int value;
		
		private CallInterceptionState(int value)
		{
			this.value = value;
		}
		
		public int getValue() {
			return value;
		} 
		
		/**
		 * This is a linear search over values(). An unknown code, for example 7, yields
		 * DISABLED_BY_SERVER.
		 */
		public static CallInterceptionState findValue(int value) {
            for (CallInterceptionState callInterceptionState : CallInterceptionState.values()) {
                if (callInterceptionState.value ==value) return callInterceptionState;
            } 
            return DISABLED_BY_SERVER; 
        }

		
	}
	
}
