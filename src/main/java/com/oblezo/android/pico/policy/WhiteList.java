/*
 * Builds a map from phone number to an emergency flag, from a set of entries where a leading "!!!"
 * marks an emergency number. isNumberInList asks whether a number is present at all, and
 * isisNumberInEmergency reads its flag.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WhiteList {
    final static String TAG = "WhiteList";
    private static final String EMERGENCY_SIGN = "!!!";
    private HashMap<String, Boolean> map = new HashMap<String, Boolean>();

    public WhiteList(final Set<String> set) {
        try {
            
            Iterator<String> it = set.iterator();
            String item = "";
    
            while (it.hasNext())
            {
            	item = it.next();
        		boolean isEmptySign =item.startsWith(EMERGENCY_SIGN);
        		// replace strips every "!!!" in the string, not only the prefix. For example,
        		// "!!!112" is stored under "112" with true, and a later plain "112" leaves it
        		// true.
        		String cleanNumber = item.replace(EMERGENCY_SIGN, "");
        		// an emergency entry always wins over a plain entry for the same number
        		if(isEmptySign || !map.containsKey(cleanNumber))
    	        	map.put(cleanNumber,isEmptySign);
            }
    
        } catch (final NullPointerException e) {
            Log.d(TAG, "white list is null");
        }
        catch(final Exception e) {
        	Log.d(TAG, e.toString());
        }
    }

    public boolean isNumberInList(final String number) {
    	
    	// This compares each key with equals, so a null number returns false rather than throwing.
    	for(String phone:map.keySet()) {
            if (phone.equals(number)) return true;
        }

        return false;
    }
    
    /**
     * For a number not in the map, get returns null, and unboxing that null throws
     * NullPointerException. Call isNumberInList first.
     */
    public boolean isisNumberInEmergency(final String number) {
    	return map.get(number);
    }

}
