/*
 * Completion handler for a Firebase Remote Config fetch that activates the fetched values only
 * when the fetch task succeeded, so a failed fetch leaves the current values in place.
 */
package app.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class ConfigCompleteListener implements OnCompleteListener<Void> {
    /**
     * This is the config instance that gets activated, supplied once by the constructor.
     */
    public final FirebaseRemoteConfig configLoader;

    @Override
    public final void onComplete(Task<Void> task) {
        // on success, activate the fetched config
        if (task.isSuccessful()) {
            configLoader.activate();
        }
    }

    public ConfigCompleteListener(FirebaseRemoteConfig configLoader) {
        this.configLoader = configLoader;
    }
}
