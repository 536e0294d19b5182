// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), not served by any registry: the settings object, which holds nothing here.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * Holds no fetch interval or timeout, unlike the library's settings.
         */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
