package app.coordi.task;

import d.f.z;

import org.json.JSONObject;

public final class ResponseLogger implements d.f.v.d_2 {

    /**
     * Holds no fields, so one shared instance serves every request.
     */
    public static final ResponseLogger instance = new ResponseLogger();

    // the messages are built but not written anywhere
    @Override
    public final void a(JSONObject object, z response) {
        String objectMessage = "object: " + object;
        String responseMessage = "res: " + response;
    }

}
