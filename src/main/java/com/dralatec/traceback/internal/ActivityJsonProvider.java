package com.dralatec.traceback.internal;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Describes an activity for the activity ad handlers (AdHandlerManager).
 */
public interface ActivityJsonProvider {
    JSONObject getActivityJson(Activity activity);
}
