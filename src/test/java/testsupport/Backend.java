package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

/**
 * Starts the API server from stubs/ on a free port, seeded anew, and points the app at it; puts the
 * Keystore stand-in in place for the stored password.
 */
public final class Backend {
    private Backend() {
    }

    public static String start() {
        AndroidKeyStoreStandIn.install();
        int port = ApiServer.start(0);
        ApiServer.reset();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("spick.api", base);
        return base;
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
