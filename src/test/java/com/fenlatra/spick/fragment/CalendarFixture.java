/*
 * Creates a logged-in member for calendar tests through the API server's HTTP API: it joins, takes
 * the member's first closet category, uploads two outfit images fetched from the server, and
 * stores the session in default preferences. member() fills the static base, token and outfits, so
 * it must run before writeSet, sets or call. Every request goes through call, a form POST that
 * sends the access token as a header, and waitFor advances the main looper until a condition
 * holds.
 */
package com.fenlatra.spick.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.fenlatra.spick.App;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import testsupport.Backend;
import app.api.AppUtils2;

/** A member made through the API server's HTTP API, with two outfits, logged in as the app stores a session (past the
 * first start, which clears it). */
final class CalendarFixture {
    static String base;
    static String token;
    /**
     * The ids of the two uploaded outfits, in upload order; writeSet places both of them in every
     * set.
     */
    static int[] outfits = new int[2];

    private CalendarFixture() {
    }

    static void member() throws Exception {
        base = Backend.start();
        JSONObject session = call("/v1/member/join", "id=cal@test.example&pw=pw1234&nickname=caltester&sns=email", null);
        token = session.getString("token");
        // Outfits must belong to a category, and the first one the new member has is used.
        int category = call("/v1/closet/mycategory-list", "", token).getJSONArray("data").getJSONObject(0).getInt("id");
        for (int i = 0; i < 2; i++) {
            byte[] png;
            try (InputStream in = new URL(base + "/img/outfit-" + i + ".png").openStream()) {
                png = in.readAllBytes();
            }
            // Base64 may contain +, / and =, which form decoding would alter, so the text is
            // URL-encoded before it goes into the body.
            String pic = URLEncoder.encode(Base64.getEncoder().encodeToString(png), "UTF-8");
            outfits[i] = call("/v1/closet/outfit-add", "category_id=" + category + "&pic=" + pic, token).getInt("id");
        }
        // These keys make the app treat the member as logged in; pref_renewal_first set to false
        // keeps the first-start step from clearing the session, and commit makes the write finish
        // before member() returns.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("uuid", session.getJSONObject("data").getString("uuid"))
                .putString("access_token", token)
                .putString("id", "cal@test.example")
                .putString("pw", AppUtils2.INSTANCE.encryptPassword("pw1234"))
                .putString("sns", "email")
                .putBoolean("pref_renewal_first", false)
                .commit();
    }

    /** A set written through the HTTP API, with both outfits; answers its id. */
    static int writeSet(String sdate, String content) throws Exception {
        String pic = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3});
        // Each [] key repeats once per outfit, and the server pairs them by position: the first
        // outfit at x 5, y 6, scale 1.5, rotation 30, the second at the origin, unscaled and
        // unrotated.
        return call("/v1/coordi/write", "sdate=" + sdate + "&open=1&content=" + content + "&pic=" + pic
                + "&outfit_id[]=" + outfits[0] + "&x[]=5&y[]=6&scale[]=1.5&rotation[]=30"
                + "&outfit_id[]=" + outfits[1] + "&x[]=0&y[]=0&scale[]=1&rotation[]=0", token).getInt("id");
    }

    static JSONArray sets() throws Exception {
        return call("/v1/coordi/list", "", token).getJSONArray("data");
    }

    /**
     * The body must already be form-encoded; a null token sends no header, as for join.
     * getInputStream throws on an error status, so a refused call fails the test rather than
     * returning a JSON error.
     */
    static JSONObject call(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("access-token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Idles the looper before each check, so work posted by a finished request runs first, and
        // fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
