/*
 * Provides a shared Graph API JSON callback that turns the returned object and response into
 * message strings when a request completes.
 */
package app.coordi.task;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public final class ResponseLogger implements GraphRequest.GraphJSONObjectCallback {

    /**
     * The callback keeps no state, so this one instance can serve any number of requests.
     */
    public static final ResponseLogger instance = new ResponseLogger();

    // the messages are built but not written anywhere
    @Override
    public final void onCompleted(JSONObject object, GraphResponse response) {
        String objectMessage = "object: " + object;
        String responseMessage = "res: " + response;
    }

}
