// Stand-in for firebase-messaging, not served by any registry: topic subscription, which has no push server to reach here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Succeeds at once without registering the topic, unlike the library.
        return Tasks.forResult(null);
    }
}
