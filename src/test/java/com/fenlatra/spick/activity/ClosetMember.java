/*
 * Joins a test member and signs the app in as that member, then adds outfits and reads the closet
 * over the server's API. logIn posts the join form, writes the login id and encrypted password
 * into default shared preferences, and asks ApiClient.instance to log in from them. Tests call it
 * before addOutfit, whose request goes through postAuthorized. serverCloset reads the closet fresh
 * from the server, and loadCloset copies that result into App so screens see the same data.
 */
package com.fenlatra.spick.activity;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.AppUtils2;
import app.api.HttpRequest;
import app.model.Outfit;

import com.fenlatra.spick.App;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A member joined and logged in through the app's own calls, with outfits added over the server's API. */
final class ClosetMember {
    static final String API = "https://api.closetapp.example/v1/";

    private ClosetMember() {
    }

    /** Joins the member and logs in with the app's stored-credentials login; returns the member's uuid. */
    static String logIn(String nickname) throws Exception {
        Map<String, String> join = new HashMap<>();
        join.put("id", nickname + "@mail.example");
        join.put("pw", "secret12");
        join.put("nickname", nickname);
        // The member's uuid is read from the data object of the join response. The plain password
        // is sent here, while only its encrypted form is stored below.
        String uuid = new JSONObject(new HttpRequest().postWithParams(API + "member/join", join)).getJSONObject("data").getString("uuid");
        // commit() writes synchronously, so the stored id and password are in place before
        // loginWithStoredCredentials reads them on the next line.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("id", nickname + "@mail.example").putString("pw", AppUtils2.INSTANCE.encryptPassword("secret12")).commit();
        ApiClient.instance.loginWithStoredCredentials();
        return uuid;
    }

    /** Adds an outfit over the API and returns its id. */
    static int addOutfit(int categoryId, int color, int open) throws Exception {
        // A blank 4 by 4 bitmap gives a valid PNG picture without needing any image file.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Map<String, Object> params = new HashMap<>();
        params.put("category_id", categoryId);
        // NO_WRAP keeps the Base64 text on one line, and URL-encoding it keeps characters such as
        // plus, slash and equals intact in the form body.
        params.put("pic", URLEncoder.encode(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "utf-8"));
        params.put("color", color);
        params.put("brand", "Acme");
        // Cost is sent as the string 1234; the detail test expects it shown as "1,234 won".
        params.put("cost", "1234");
        params.put("purchase_date", "2024-05-06");
        params.put("open", open);
        return ApiClient.instance.postAuthorized(API + "closet/outfit-add", params).getInt("id");
    }

    /** The closet as the server holds it now; also what the app keeps in App.categories. */
    static java.util.ArrayList<Outfit> serverCloset() {
        // The same list that loadCloset puts into App, so server and cached state can be compared.
        return ApiClient.instance.getClosetCategories(null);
    }

    static void loadCloset() {
        App.getInstance().setCategories(serverCloset());
    }
}
