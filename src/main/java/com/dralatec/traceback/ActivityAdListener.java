package com.dralatec.traceback;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/** An {@link IActivityAdListener} that does nothing; override the callbacks wanted. */
public class ActivityAdListener implements IActivityAdListener {
    @Override
    public void onAdOpened(JSONObject json, Activity parentActivity, Bundle savedInstanceState) {
    }

    @Override
    public void onAdClosed(JSONObject json, Activity parentActivity) {
    }
}
