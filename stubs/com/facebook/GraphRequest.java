// Stand-in for the Facebook SDK (com.facebook.android:facebook-core), not served here: only the callback type of a Graph API request.
package com.facebook;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
