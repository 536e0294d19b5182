// Stand-in for the Naver login SDK (com.naver.nid:naveridlogin-android-sdk), not served by any registry: the sign-in succeeds at once (no Naver screen)
// for the account in signedInId, whose token is "naver-<id>"; requestApi sends that token to the URL, on the
// API server named by the system property spick.api when it is set.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    /** The Naver account that signs in; stands for the one a user would enter on Naver's screen. */
    public static String signedInId;

    private String accessToken;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /**
     * Empty: the client id, secret and name are ignored, while the SDK keeps them for its sign-in.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        accessToken = signedInId == null ? null : "naver-" + signedInId;
        handler.run(accessToken != null);
    }

    public String getAccessToken(Context context) {
        // Kept only in memory, unlike the SDK, which stores the token and keeps it across
        // restarts.
        return accessToken;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public String requestApi(Context context, String token, String url) {
        try {
            String base = System.getProperty("spick.api");
            if (base != null && url.startsWith("https://openapi.naver.com/")) url = base + url.substring(25);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
