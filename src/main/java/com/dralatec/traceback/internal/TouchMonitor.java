package com.dralatec.traceback.internal;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Follows the touches on the app's activities, for the touch data of the SDK's events: once attached, each
 * resumed activity's window hands its touch events to the monitor before its own callback gets them.
 */
public final class TouchMonitor {
    private static TouchMonitor instance;

    private boolean attached = false;
    private int index = 0;
    private int count = 0;
    private long startMillis = 0;
    private long endMillis = 0;

    public static synchronized TouchMonitor getInstance() {
        if (instance == null) {
            instance = new TouchMonitor();
        }
        return instance;
    }

    private TouchMonitor() {
    }

    /** The last touch seen; all zero before the first. */
    public synchronized ProviderConfig getLastTouch() {
        return new ProviderConfig(index, count, startMillis, endMillis);
    }

    /** Starts following the touches on the current activity and on every activity resumed from now on. */
    public synchronized void attachListener() {
        if (attached) {
            return;
        }
        attached = true;
        ActivityTracker.getInstance().addListener(new ActivityListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                watch(activity);
            }
        });
        MainThreadPoster.run(new SafeRunnable() {
            @Override
            public void safeRun() {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                if (activity != null) {
                    watch(activity);
                }
            }
        });
    }

    // Puts a forwarder in front of the window's callback, unless one is there already.
    static void watch(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback callback = window == null ? null : window.getCallback();
        if (callback == null || (Proxy.isProxyClass(callback.getClass())
                && Proxy.getInvocationHandler(callback) instanceof TouchForwarder)) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new TouchForwarder(callback)));
    }

    synchronized void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                index++;
                count = 1;
                startMillis = TracebackUtils.getCalendarMillis();
                endMillis = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                count++;
                endMillis = TracebackUtils.getCalendarMillis();
                break;
            default:
                count++;
                break;
        }
    }

    // Hands every call on to the window's own callback, after showing the monitor the touch events.
    private static final class TouchForwarder implements InvocationHandler {
        private final Window.Callback callback;

        TouchForwarder(Window.Callback callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("dispatchTouchEvent")) {
                TouchMonitor.getInstance().onTouchEvent((MotionEvent) args[0]);
            }
            try {
                return method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
