/*
 * Shows a title and a message, each looked up from a string resource id passed as an int extra of
 * the starting intent, and closes at once when neither id is supplied. onCreate builds the layout
 * through initGUI, which fills both text views through upodateTextFromIntent.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An activity that displays text along with title
 */
public class InfoActivity extends BaseToolbarActivity {
    private static final String TAG = "InfoActivity";

    /**
     * Intent extra keys whose values must be string resource ids (ints), not text, because they
     * are read with getIntExtra and resolved with getString.
     */
    public static final String TITLE_REF = "title_ref";
    public static final String MESSAGE_REF = "message_ref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGUI();
    }

    private void initGUI() {
        setContentView(R.layout.info_screen);
        boolean titlePresent = upodateTextFromIntent(TITLE_REF, R.id.info_screen_title_tv);
        boolean textPresent = upodateTextFromIntent(MESSAGE_REF, R.id.info_screen_message_tv);
        // if both params are not present or invalid, finish the activity immediately as there is no
        // point to start it
        if (!titlePresent && !textPresent) { finish(); }
    }

    /**
     * Returns true only when the view exists and the extra is present; a missing extra gives the
     * default -1 and leaves the view's text as it is. Example: TITLE_REF absent and MESSAGE_REF
     * set leaves the title untouched, shows the message and keeps the activity open.
     */
    private boolean upodateTextFromIntent(String param, int targetId) {
        TextView targetTextView = (TextView) findViewById(targetId);
        if(isRTLProblematicDevice()){
            targetTextView.setGravity(Gravity.START);
        }

        int resourceId = getIntent().getIntExtra(param, -1);
        if (targetTextView != null && resourceId != -1) {
            targetTextView.setText(getString(resourceId));
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
