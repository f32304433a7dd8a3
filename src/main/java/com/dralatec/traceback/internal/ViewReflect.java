package com.dralatec.traceback.internal;

import android.view.View;
import android.widget.AbsListView;

import java.lang.reflect.Field;

/** Reads the listeners a view holds, which the framework does not expose. */
final class ViewReflect {
    private ViewReflect() {
    }

    /** @return the view's click listener, or null when it has none or it cannot be read */
    static View.OnClickListener getOnClickListener(View view) {
        return (View.OnClickListener) getListener(view, "mOnClickListener");
    }

    /** @return the view's touch listener, or null when it has none or it cannot be read */
    static View.OnTouchListener getOnTouchListener(View view) {
        return (View.OnTouchListener) getListener(view, "mOnTouchListener");
    }

    /** @return AbsListView's (accessible) scroll listener field, or null when it is not there */
    static Field getAbsListViewField() {
        try {
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            return null;
        }
    }

    // The listeners sit in the view's ListenerInfo object, which the view creates with the first listener.
    private static Object getListener(View view, String name) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField(name);
            listenerField.setAccessible(true);
            return listenerField.get(info);
        } catch (Exception e) {
            return null;
        }
    }
}
