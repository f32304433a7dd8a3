package com.dralatec.traceback.internal;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

/**
 * Tells the app's developer about a connector that does not fit this SDK (ConnectorManager.reportConnector,
 * when version validation is on): an error log and an alert.
 */
public final class SdkUtils {
    private static final String TAG = "SdkUtils";

    public static void report(Context context, String name) {
        String message = "The " + name + " connector does not fit this SDK version";
        LogUtils.ExtLogError(TAG, message);
        TracebackUtils.showAlert(context, message);
    }
}
