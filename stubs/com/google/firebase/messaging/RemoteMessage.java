// Stand-in for firebase-messaging, not served by any registry: a received message and its data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data payload: every string entry of the message. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps every string entry, unlike the library, which leaves out its reserved keys
            // such as from.
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
