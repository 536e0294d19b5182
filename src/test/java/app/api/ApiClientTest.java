/*
 * Checks ApiClient's authorized calls against the local backend. setUp joins a member and leaves
 * an invalid token in the default SharedPreferences, so every request first meets a 401. The tests
 * then vary the stored encrypted password to see whether the client logs in again and retries, or
 * hands the 401 back untouched.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fenlatra.spick.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String LIST = "https://api.closetapp.example/v1/closet/category-list";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The backend is started before the join so the join request has a server to reach;
        // HttpRequest routes the app's hosts to it.
        Backend.start();
        Map<String, String> join = new HashMap<>();
        join.put("id", "ann@mail.example");
        join.put("pw", "secret12");
        join.put("nickname", "ann");
        new HttpRequest().postWithParams("https://api.closetapp.example/v1/member/join", join);
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // This token is not one the server issued, so any authorized call starts with a 401.
        prefs.edit().putString("id", "ann@mail.example").putString("access_token", "stale").apply();
    }

    @Test
    public void a401LogsInAgainWithTheStoredCredentialsAndRetriesOnce() throws Exception {
        // The stored password matches the joined one, so the re-login can succeed.
        prefs.edit().putString("pw", AppUtils2.INSTANCE.encryptPassword("secret12")).apply();
        JSONObject answer = ApiClient.instance.getAuthorized(LIST, null);
        assertTrue(answer.getBoolean("result"));
        assertTrue(answer.getJSONArray("data").length() > 0);
        // The retry must have stored the fresh token from the re-login.
        assertNotEquals("stale", prefs.getString("access_token", null));
    }

    @Test
    public void aFailedReLoginHandsBackThe401AndKeepsTheToken() throws Exception {
        prefs.edit().putString("pw", AppUtils2.INSTANCE.encryptPassword("wrong")).apply();
        JSONObject answer = ApiClient.instance.postAuthorized(LIST, null);
        assertFalse(answer.getBoolean("result"));
        assertEquals(401, answer.getInt("error_code"));
        assertEquals("stale", prefs.getString("access_token", null));
    }

    @Test
    public void noStoredTokenSendsNothing() {
        prefs.edit().remove("access_token").apply();
        // With no token at all, the call returns null rather than an answer.
        assertNull(ApiClient.instance.getAuthorized(LIST, null));
    }
}
