package com.dralatec.traceback;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONObject;

/** Told when an ad shown in a dialog window closes. */
public interface IWindowViewAdListener {
    void onAdClosed(JSONObject json, Dialog dialog, Activity parentActivity);
}
