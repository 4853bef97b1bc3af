// Stand-in for Google Play services' SmsRetrieverClient: starting the retriever always succeeds.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    SmsRetrieverClient(Context context) {
    }

    public Task<Void> startSmsRetriever() {
        // Returns a task that has already succeeded. Play services instead starts listening for up
        // to five minutes and then sends a timeout broadcast; this stub never does.
        return new Task<Void>(null, null);
    }
}
