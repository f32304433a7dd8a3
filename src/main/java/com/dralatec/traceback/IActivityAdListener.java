package com.dralatec.traceback;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/** Told when an ad shown as an activity opens and closes. */
public interface IActivityAdListener {
    void onAdOpened(JSONObject json, Activity parentActivity, Bundle savedInstanceState);

    void onAdClosed(JSONObject json, Activity parentActivity);
}
