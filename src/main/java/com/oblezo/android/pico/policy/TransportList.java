/*
 * Turns a list of transport names into integer codes and answers whether a given code is in it.
 * The constructor maps each recognised name to one of the TT_ constants and any other name to -1.
 * isTransportInList then scans the resulting array.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.List;

public class TransportList {
    public static final int TT_WIFI = 0;
    static final int TT_GPRS = 1;
    static final int TT_3G = 2;
    static final int TT_ASK = 3;
    final static String TAG = "TransportList";
    public int[] array = new int[10];

    /**
     * The array is resized to the list's length before filling. The loop stops after ten items
     * whatever that length is.
     */
    public TransportList(final List<String> transport_type_list) {
        try {
            array = new int[transport_type_list.size()];
    
            Iterator<String> it = transport_type_list.iterator();
    
            int i = 0;
            String item = "";
    
            while (it.hasNext() && i < 10) {
                item = it.next();
                
                if (item.equals("WIFI"))
                    array[i] = TT_WIFI;
                else if (item.equals("THIRD_GENERATION"))
                    array[i] = TT_3G;
                else if (item.equals("GPRS"))
                    array[i] = TT_GPRS;
                else if (item.equals("ASK")) 
                    array[i] = TT_ASK;
                else {
                    // -1 matches none of the TT_ constants, so an unknown name can never satisfy
                    // isTransportInList for a real transport id.
                    array[i] = -1;
                    Log.d(TAG, "transport type " + item + " is invalid");
                }
                
                ++i;
            }
    
        } catch (final NullPointerException e) {
            Log.d(TAG, "transport list is null");
        } 
        catch(final Exception e) {
        	Log.d(TAG, e.toString());
        }
    }

    public boolean isTransportInList(final int id) {
        Log.d(TAG, "isTransportInList entered...");

        // This is a linear scan that returns on the first match. For example, ["GPRS","ASK"] gives
        // {1,3}, so id 1 is found at index 0 and id 0 is not found.
        for (int i = 0; i < array.length; i++)
            if (array[i] == id) {
                Log.d(TAG, "Transport id " + id + " was found");
                return true;
            }

        Log.d(TAG, "transport id " + id + " was not found...");
        return false;
    }
}
