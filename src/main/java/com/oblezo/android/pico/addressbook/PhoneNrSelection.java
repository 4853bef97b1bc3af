/*
 * Delivers a chosen phone number from a picker: inside the PicoStartTab host it dials, otherwise
 * it returns the number as an activity result.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.Intent;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.login.PicoStartTab;

public class PhoneNrSelection  {
    static public void returnPhoneNrSelected(Activity activity, SyncContact contact, String number, int returnAction) {
        if (activity.getParent() instanceof PicoStartTab)
        {
            // In the tab host an empty number (a cancel) does nothing and leaves the activity
            // open.
            if(!number.equals(""))
            {
                PicoUtils.startCalling((PicoStartTab) activity.getParent(),number, true);
            }
        }
        else
        {
            Intent intent = new Intent();
            // The result is set on the parent if there is one, else on the activity itself; on
            // cancel the number is "".
            intent.putExtra("phone_number", number);
            Activity parent = activity.getParent();
            if (parent == null) {
                parent = activity;
            }
            parent.setResult(returnAction, intent);
            activity.finish();
        }
    }
    public static interface PhoneNrSelectionInterface {
        void createSelectPhoneNrDialog(final Activity activity, final SyncContact contact) ;
    }

}
