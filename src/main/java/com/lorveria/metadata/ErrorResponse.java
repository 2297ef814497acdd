package com.lorveria.metadata;

import org.json.JSONException;
import org.json.JSONObject;

/** An error of the SDK or of the backend: where, what, the detail and an optional status. */
public class ErrorResponse {

    private final String source;
    private final String message;
    private final String detail;
    private final Integer status;

    public ErrorResponse(String source, String message, String detail, Integer status) {
        this.source = source;
        this.message = message;
        this.detail = detail;
        this.status = status;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("source", source).put("message", message).put("detail", detail).put("status", status);
        } catch (JSONException e) {
            // the fields are plain values
        }
        return json;
    }
}
