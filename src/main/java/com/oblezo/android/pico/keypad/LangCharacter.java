/*
 * Holds one language's keypad mapping in both directions: each digit to its letters, and each
 * letter to its digit.
 */
package com.oblezo.android.pico.keypad;

import java.util.HashMap;

public class LangCharacter {
	private final HashMap<String, String> numbers;
	private final HashMap<String, String> letters;
	private final String lang;

	public LangCharacter(String lang) {
		numbers = new HashMap<String, String>();
		letters = new HashMap<String, String>();
		this.lang = lang;
	}

	/**
	 * A later call for the same digit or letter overwrites the earlier entry; letters are stored
	 * as given, and getABC upper-cases them on the way out.
	 */
	public void setLettersAndNumbers(String num, String abc) {
		numbers.put(num, abc);

		int len = abc.length();
		for (int i = 0; i < len; i++) {
			String ch = String.valueOf(abc.charAt(i));
			letters.put(ch, num);
		}
	}

	public String getABC(String number) {
		String abc = numbers.get(number);
		if (abc != null) {
			abc = abc.toUpperCase();
		}
		return abc;
	}

	public String getNumber(String abc) {
		return letters.get(abc);
	}

	public String getLang() {
		return lang;
	}
}
