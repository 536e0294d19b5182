// Stand-in for firebase-messaging, not served by any registry: the service base class that MyFirebaseMessagingService extends.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here ever calls onMessageReceived; the library calls it for each delivered message.
 */
public abstract class FirebaseMessagingService extends Service {
    /** Called for each message received; the app overrides it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
