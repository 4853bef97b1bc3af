package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

/**
 * A dummy activity thats launches PicoStart with Recents Fragment active
 * and then finishes immediately
 */
public class LaunchRecentsActivity extends Activity {

    private static final String TAG = "LaunchRecentsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "LaunchRecentsActivity");
        // No bundle is passed; the tab alone selects recent calls, and finishing leaves nothing of
        // this activity on the back stack.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
        finish();
    }
}
