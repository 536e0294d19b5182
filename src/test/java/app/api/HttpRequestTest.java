/*
 * Exercises HttpRequest against the local backend: host routing, query building and failure
 * handling.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private String base;

    @Before
    public void setUp() {
        base = Backend.start();
    }

    @Test
    public void theSettingRoutesOnlyTheAppsHosts() {
        // Hosts that belong to the app are rewritten to the local base with path and query kept.
        // The third host passes through unchanged.
        assertEquals(base + "/v1/a?b=1", HttpRequest.route("https://api.shop.example/v1/a?b=1"));
        assertEquals(base + "/v1/nid/me", HttpRequest.route("https://openapi.naver.com/v1/nid/me"));
        assertEquals("https://play.google.com/x", HttpRequest.route("https://play.google.com/x"));
    }

    @Test
    public void nullValuesAreLeftOutOfTheQuery() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", null);
        params.put("nickname", "free");
        // The null id is dropped from the query, so the server sees only a nickname and answers
        // with result true.
        JSONObject answer = new JSONObject(new HttpRequest().getWithParams("https://api.app.example/v1/member/nickname-check", params));
        assertTrue(answer.getBoolean("result"));
    }

    @Test
    public void anErrorStatusOrNoServerGivesNull() {
        HttpRequest request = new HttpRequest();
        // An error status yields null, yet getResponseCode still reports the status.
        assertNull(request.get(base + "/missing"));
        assertTrue(request.getResponseCode() >= 400);
        // Nothing answers on loopback port 1, so the connection fails and the call gives null
        // instead of throwing.
        assertNull(new HttpRequest().get("http://127.0.0.1:1/"));
    }
}
