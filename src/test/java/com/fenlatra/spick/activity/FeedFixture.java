/*
 * Sets up server-side data for the activity tests through the HTTP API: members, follows or likes
 * through call, looks with a tiny picture, and one look read back. me must run first in a test,
 * since it starts Backend, joins a member and logs the app in with that member's stored
 * credentials. myToken then reads the token from the same default preferences, and the other
 * helpers take a token for each request.
 */
package com.fenlatra.spick.activity;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.AppUtils2;
import app.api.HttpRequest;

import com.fenlatra.spick.App;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import testsupport.Backend;

/** Members and their looks for the feed, friend, member and push tests, made over the server's HTTP API. */
final class FeedFixture {
    static final String API = "https://api.app.example/v1/";

    private FeedFixture() {
    }

    /** Joins a member over the API; returns {uuid, token}. */
    static String[] join(String nick) throws Exception {
        Map<String, Object> p = new HashMap<>();
        // me stores this same nickname-derived id and the same password, so the two methods must
        // change together.
        p.put("id", nick + "@mail.example");
        p.put("pw", "secret12");
        p.put("nickname", nick);
        p.put("intro", "hi from " + nick);
        JSONObject o = new JSONObject(new HttpRequest().postWithParams(API + "member/join", p));
        return new String[]{o.getJSONObject("data").getString("uuid"), o.getString("token")};
    }

    /** Starts the server, joins "me" and logs in with the app's stored-credentials login; returns my uuid. */
    static String me(String nick) throws Exception {
        Backend.start();
        String uuid = join(nick)[0];
        // commit() writes synchronously, so the id, encrypted password, uuid and nickname are in
        // place before loginWithStoredCredentials runs on the next line.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("id", nick + "@mail.example").putString("pw", AppUtils2.INSTANCE.encryptPassword("secret12"))
                .putString("uuid", uuid).putString("nickname", nick).commit();
        ApiClient.instance.loginWithStoredCredentials();
        return uuid;
    }

    /** A POST as the member with this token. */
    static JSONObject call(String token, String path, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        // kv alternates keys and values: call(t, "feed/like", "id", 5) sends {id=5}. An odd count
        // fails on kv[i + 1], and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        HttpRequest r = new HttpRequest();
        r.addHeader("access-token", token);
        return new JSONObject(r.postWithParams(API + path, p));
    }

    static String myToken() {
        // Returns null when nothing is stored under access_token.
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
    }

    /** Posts a look (a coordi set with a picture) and returns its id. */
    static int look(String token, String sdate, String content, int open) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // A 4x4 PNG keeps the upload small. NO_WRAP keeps the Base64 on one line, and URL encoding
        // covers its '+', '/' and '=' characters.
        String pic = URLEncoder.encode(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "utf-8");
        return call(token, "coordi/write", "pic", pic, "sdate", sdate, "content", content, "open", open).getInt("id");
    }

    /** The look as the server shows it to the member with this token. */
    static JSONObject feed(String token, int id) throws Exception {
        HttpRequest r = new HttpRequest();
        r.addHeader("access-token", token);
        return new JSONObject(r.get(API + "feed/feed?feed_id=" + id)).getJSONObject("feed");
    }
}
