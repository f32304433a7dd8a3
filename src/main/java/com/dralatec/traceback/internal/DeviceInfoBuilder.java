package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device's data to an event or request JSON: the fixed device and app data, the data that may change
 * between events (locale, country, consent) and the user id.
 */
public class DeviceInfoBuilder {
    private final Context context;
    private final ConfigFlags flags;

    public DeviceInfoBuilder(Context context, ConfigFlags flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Adds the asked parts to traceInfo (a new JSON when it is null) and returns it.
     */
    public JSONObject buildDeviceInfo(JSONObject traceInfo, boolean addDeviceInfo, boolean addFrequentlyChanging,
                                      boolean addUid) throws JSONException {
        JSONObject info = traceInfo != null ? traceInfo : new JSONObject();
        if (addDeviceInfo) {
            info.put(EventKeys.OS_VERSION, Build.VERSION.RELEASE);
            info.put(EventKeys.DEVICE_MODEL, Build.MODEL);
            info.put(EventKeys.MANUFACTURER, Build.MANUFACTURER);
            info.put(EventKeys.PACKAGE_NAME, context.getPackageName());
            info.put(EventKeys.APP_VERSION, getAppVersion());
        }
        if (addFrequentlyChanging) {
            info.put(EventKeys.LOCALE, Locale.getDefault().toString());
            info.put(EventKeys.COUNTRY_CODE, flags.getCountryCode());
            info.put(EventKeys.CONSENT, flags.isConsentGiven());
        }
        if (addUid) {
            info.put(EventKeys.USER_ID, flags.getUserId());
        }
        return info;
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
