/*
 * Carries one server answer as three values fixed at construction: the raw body text, a Status of
 * code and message, and the round-trip time.
 */
package com.dralatec.traceback.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's answer as HttpPoster reads it: body, status and the time the request took.
 */
public final class HttpResponse {
    private final String body;
    private final Status status;
    private final long roundTripMillis;

    public HttpResponse(String body, int code, String message, long roundTripMillis) {
        this.body = body;
        this.status = new Status(code, message);
        this.roundTripMillis = roundTripMillis;
    }

    public Status getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    /**
     * Parses the body again on every call, so each call returns a new object; a body that is not a
     * JSON object text throws JSONException.
     */
    public JSONObject getJson() throws JSONException {
        return new JSONObject(body);
    }

    public long getRoundTripMillis() {
        return roundTripMillis;
    }

    /**
     * The HTTP status code and message.
     */
    public static final class Status {
        private final int code;
        private final String message;

        /**
         * Package-private, so a Status is made only inside this package, as the HttpResponse
         * constructor does.
         */
        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
