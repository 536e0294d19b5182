package com.fenlatra.spick.activity;

import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.HttpRequest;

import com.fenlatra.spick.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A member joined over the server's API and logged in with the app's stored-credentials login. */
final class PickMember {
    static final String API = "https://api.closetapp.example/v1/";

    private PickMember() {
    }

    static String logIn(String nickname) throws Exception {
        Map<String, String> join = new HashMap<>();
        join.put("id", nickname + "@mail.example");
        join.put("pw", "secret12");
        join.put("nickname", nickname);
        String uuid = new JSONObject(new HttpRequest().postWithParams(API + "member/join", join)).getJSONObject("data").getString("uuid");
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("id", nickname + "@mail.example").putString("pw", "secret12").putString("uuid", uuid)
                .putBoolean("pref_renewal_first", false).commit();
        ApiClient.instance.loginWithStoredCredentials();
        return uuid;
    }
}
