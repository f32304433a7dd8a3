package com.dralatec.traceback.internal;

import android.view.View;

import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads the root views of the app's windows from the framework's window manager. */
final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * @return a copy of the root views of all windows the app has added (activities, dialogs, popups),
     * or an empty list when they cannot be read
     */
    @SuppressWarnings("unchecked")
    static List<View> getWindowViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            List<View> views = (List<View>) viewsField.get(global);
            if (views != null) {
                return new ArrayList<View>(views);
            }
        } catch (Exception e) {
            LogUtils.LogError("WindowUtils", "Cannot read the window views", e);
        }
        return new ArrayList<View>();
    }
}
