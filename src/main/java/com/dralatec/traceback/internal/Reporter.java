package com.dralatec.traceback.internal;

/**
 * Hears the outcome of a request handed to the transport (ApiClient for the server settings, BatchUploadCallback
 * for the event uploads).
 */
public interface Reporter {

    /**
     * The server answered; the status may still be an error, the implementer checks it.
     */
    void onResponse(HttpResponse response);

    /**
     * The request brought no usable answer: no response at all (response is null) or an error status.
     */
    void onFailure(HttpResponse response, String message);
}
