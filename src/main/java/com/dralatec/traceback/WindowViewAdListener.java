package com.dralatec.traceback;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONObject;

/** An {@link IWindowViewAdListener} that does nothing; override the callback wanted. */
public class WindowViewAdListener implements IWindowViewAdListener {
    @Override
    public void onAdClosed(JSONObject json, Dialog dialog, Activity parentActivity) {
    }
}
