package testsupport;

import apiserver.ApiServer;

/** Starts the API server from stubs/ on a free port, seeded anew, and points the app at it. */
public final class Backend {
    private Backend() {
    }

    public static String start() {
        int port = ApiServer.start(0);
        ApiServer.reset();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("spick.api", base);
        return base;
    }
}
