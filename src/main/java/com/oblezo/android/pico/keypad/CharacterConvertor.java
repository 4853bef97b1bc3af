/*
 * Converts text to keypad digits and digits to their letters, using per-language tables that are
 * loaded once from a string array resource into the shared instance.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class CharacterConvertor {

	private List<LangCharacter> langs;
	private static CharacterConvertor instance;

	public static CharacterConvertor getInstance() {
		if (instance == null) {
			instance = new CharacterConvertor();
		}
		return instance;
	}

	private CharacterConvertor() {
		langs = new ArrayList<LangCharacter>();
		makeLangs();
	}

	private void makeLangs() {
		// An entry starting with ^ opens a new language named by the rest of the entry. Any other
		// entry, such as 2,abc, is split at the comma into digit and letters and added to the
		// language opened last, so the array must begin with a header.
		String characters[] = AndroidAdapter.getContext().getResources().getStringArray(R.array.charecters);
		LangCharacter ch = null;
		for (String s : characters) {
			if (s.startsWith("^")) {
				ch = new LangCharacter(s.substring(1));
				langs.add(ch);
			} else {
				String [] strings = s.split(",");
				ch.setLettersAndNumbers(strings[0], strings[1]);
			}
		}
	}

	/**
	 * @return number string that represent the input string
	 */
	public String getNumberFromString(String in) {
		if (in == null) {
			return "";
		}

		int strL = in.length();
		in = in.toLowerCase();
		String out = "";

		for (int i = 0 ; i < strL ; i ++) {
			String s = "";
			boolean find = false;
			for (LangCharacter langChar : langs) {
				s = String.valueOf(in.charAt(i));
				String num = langChar.getNumber(s);
				if (num != null) {
					find = true;
					out += num;
					break;
				}
			}

			// Languages are tried in load order and the first match wins. Spaces are dropped and
			// any other unmatched character becomes ^, so with 2 mapped to abc, Ab c! gives 222^.
			if (!find && !s.equals(" ")) {
				out += "^";
			}
		}

		return out;
	}

	/**
	 * @return string with the characters that represent the input num *
	 */
	public String getAbcByLangAndNumber(String lang, int num) {
		String n = String.valueOf(num);

		// A missing language falls back to the first one loaded; null comes back when no language
		// was loaded or the digit has no letters.
		for (LangCharacter langChar : langs) {
			if (langChar.getLang().equals(lang)) {
				return langChar.getABC(n);
			}
		}

        if(langs.size() > 0) {
            return langs.get(0).getABC(n);
        }

		return null;
	}
}
