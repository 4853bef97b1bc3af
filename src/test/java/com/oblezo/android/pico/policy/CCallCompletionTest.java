package com.oblezo.android.pico.policy;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The call completion rules as the call policy builds them from the login's prefix list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CCallCompletionTest {

    @Test
    public void noPrefixListPutsNoNumberOnTheList() {
        assertFalse(new CCallCompletion(null).isNumberInList("0501234567"));
    }
}
