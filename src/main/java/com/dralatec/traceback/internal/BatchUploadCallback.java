package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the batch JSON EventGenerator built around the loaded events and posts it through HttpPoster, on a
 * background thread, to the session's upload address. When the server takes it (2xx) the uploaded events leave the
 * store; otherwise they stay for a later try. The reporter hears the outcome.
 */
final class BatchUploadCallback implements EventGenerator.EventListener {
    private final SessionManager session;
    private final List<JsonRecord> records;
    private final Reporter reporter;

    // events is the array already inside the batch JSON
    BatchUploadCallback(SessionManager session, JSONArray events, List<JsonRecord> records, Reporter reporter) {
        this.session = session;
        this.records = records;
        this.reporter = reporter;
    }

    @Override
    public void onEventGenerated(final JSONObject batch) {
        TaskRunner.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                HttpResponse response;
                try {
                    response = HttpPoster.post(batch, session.extraIds.getUrl(SessionManager.getEffectiveValue(session)));
                } catch (Exception e) {
                    reporter.onFailure(null, e.toString());
                    return;
                }
                if (response == null) {
                    reporter.onFailure(null, "no response");
                    return;
                }
                int code = response.getStatus().getCode();
                if (code < 200 || code > 299) {
                    reporter.onFailure(response, response.getStatus().getMessage());
                    return;
                }
                for (JsonRecord record : records) {
                    session.eventStore.removeAsync(record.getHolder(), null);
                }
                reporter.onResponse(response);
            }
        });
    }
}
