package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

/**
 * A dummy activity thats launches PicoStart with Dialpad Fragment active
 * and then finishes immediately
 */
public class LaunchDialpadActivity extends Activity {

    /**
     * The tag and log text name the recents activity, so log lines from both launcher activities
     * look the same.
     */
    private static final String TAG = "LaunchRecentsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "LaunchRecentsActivity");
        // No bundle is passed; the tab alone selects the dialpad, and finishing leaves nothing of
        // this activity on the back stack.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
        finish();
    }
}
