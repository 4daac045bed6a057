/*
 * Holds the HTTP status and the parsed JSON reply of one request, with typed lookups for the keys
 * listed in Field. json is null when the request failed, and both hasField and getPingInterval
 * then throw, so check the response code first.
 */
package com.briviria.sdk.android.net.protocol.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePacket {

    private final JSONObject json;
    private final int responseCode;

    public ResponsePacket(int responseCode, JSONObject json) {
        this.json = json;
        this.responseCode = responseCode;
    }

    public final boolean hasField(ResponsePacket.Field field) {
        return json.has(field.key);
    }

    public final JSONObject getJson() {
        return json;
    }

    /**
     * Returns 0 when the key is missing or cannot be read as a long. Larger values are truncated
     * by the int cast, while a value of 30 gives 30.
     */
    public final int getPingInterval() {
        int interval = 0;
        if (json.has(Field.PingInterval.key)) {
            try {
                interval = (int)json.getLong(Field.PingInterval.key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return interval;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public static enum Field {
        PingInterval("ping_interval_seconds"),
        Result      ("result");

        public final String key;

        private Field(String key) {
            this.key = key;
        }
    }
}
