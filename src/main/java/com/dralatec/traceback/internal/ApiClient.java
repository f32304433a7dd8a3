package com.dralatec.traceback.internal;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * The transport of the server-settings request (ReportManager.sendReport): posts the JSON through HttpPoster on a
 * background thread and tells the handler the outcome.
 */
public class ApiClient {
    private final Store store = new Store();

    // the context is not needed to send
    public ApiClient(Context context) {
    }

    public Store getStore() {
        return store;
    }

    public void load(final String url, final JSONObject data, final Reporter handler) {
        TaskRunner.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                HttpResponse response = HttpPoster.post(data, url);
                if (response == null) {
                    handler.onFailure(null, "no response from " + url);
                    return;
                }
                int code = response.getStatus().getCode();
                if (code >= 200 && code <= 299) {
                    store.sendDeviceData = false;
                }
                handler.onResponse(response);
            }
        });
    }

    /**
     * Whether a request should carry the device data: it does until the server has taken one request.
     */
    public static final class Store {
        private volatile boolean sendDeviceData = true;

        public boolean shouldSendDeviceData() {
            return sendDeviceData;
        }
    }
}
