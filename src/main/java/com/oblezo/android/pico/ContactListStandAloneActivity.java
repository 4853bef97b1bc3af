/*
 * Hosts the contact list fragment declared in its layout and returns the fragment's chosen result
 * to the caller.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.ContactListFragment;

public class ContactListStandAloneActivity extends BaseToolbarActivity implements ContactListFragment.OnFragmentInteractionListener {

    public static final int PHONE_NR_SELECTION = 233;

    public static final String PHONE_NUMBER = "phone_number";
    public static final String CONTACT_ID = "contact_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_stand_alone);

        ContactListFragment fragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list_standalone_fragment);
    }

    @Override
    public void onFragmentInteraction(Intent intent) {
        // The result code is PHONE_NR_SELECTION (233), not RESULT_OK, so a caller must compare
        // against that constant; the intent is passed back exactly as the fragment built it.
        setResult(PHONE_NR_SELECTION, intent);
        finish();
    }

}
