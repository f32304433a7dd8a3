package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.ViewFilter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the ad handlers a connector sets up through AbstractAdBridge: activity handlers on activity creation
 * and destruction, window-view handlers when a dialog's window goes away, view handlers when window views
 * are added or removed. Each handler gets its setup JSON with the current session id added (and, for an
 * activity, the JSON its ActivityJsonProvider gives).
 */
public final class AdHandlerManager {
    private final List<ActivityHandler> activityHandlers = new CopyOnWriteArrayList<>();
    private final List<WindowViewHandler> windowViewHandlers = new CopyOnWriteArrayList<>();
    private final List<ViewHandler> viewHandlers = new CopyOnWriteArrayList<>();
    private final ListenerHooks hooks = new ListenerHooks();
    private SessionIdHolder sessionIdHolder;
    private boolean trackingViews;

    public AdHandlerManager() {
        ActivityTracker.getInstance().addListener(new ActivityListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                for (ActivityHandler handler : activityHandlers) {
                    handler.listener.onAdOpened(handler.jsonFor(activity), activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (ActivityHandler handler : activityHandlers) {
                    handler.listener.onAdClosed(handler.jsonFor(activity), activity);
                }
            }
        });
    }

    // The session the handlers' JSON is marked with.
    public void register(SessionIdHolder sessionIdHolder) {
        this.sessionIdHolder = sessionIdHolder;
    }

    public void setupActivityHandler(JSONObject json, IActivityAdListener listener, ActivityJsonProvider provider) {
        activityHandlers.add(new ActivityHandler(json, listener, provider));
    }

    public void clearActivityHandlers() {
        activityHandlers.clear();
    }

    public void setupWindowViewHandler(JSONObject json, IWindowViewAdListener listener) {
        windowViewHandlers.add(new WindowViewHandler(json, listener));
        trackViews();
    }

    public void clearWindowViewHandlers() {
        windowViewHandlers.clear();
    }

    public void setupViewHandler(JSONObject json, IViewAdListener listener) {
        setupFilteredViewHandler(json, listener, null);
    }

    public void setupFilteredViewHandler(JSONObject json, IViewAdListener listener, ViewFilter filter) {
        // The filter is passed on by the bridge but has no member to ask: every window view is reported.
        viewHandlers.add(new ViewHandler(json, listener));
        trackViews();
    }

    public void clearViewHandlers() {
        viewHandlers.clear();
    }

    // Window views are watched from the first window-view or view handler on.
    private synchronized void trackViews() {
        if (trackingViews) {
            return;
        }
        trackingViews = true;
        ViewTracker.getInstance().addListener(new ViewListener() {
            @Override
            public void onViewAdded(View view) {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                for (ViewHandler handler : viewHandlers) {
                    handler.listener.onViewAttached(handler.json(), view, activity);
                }
            }

            @Override
            public void onViewRemoved(View view) {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                for (ViewHandler handler : viewHandlers) {
                    handler.listener.onAdClosed(handler.json(), view, activity);
                }
                Dialog dialog = dialogOf(view);
                if (dialog != null) {
                    for (WindowViewHandler handler : windowViewHandlers) {
                        handler.listener.onAdClosed(handler.json(), dialog, activity);
                    }
                }
            }
        });
    }

    // The dialog whose window the root view belongs to, if it belongs to one.
    private Dialog dialogOf(View rootView) {
        try {
            Field windowField = hooks.findField(rootView.getClass(), new FieldSearchDefinition.Builder()
                    .setTypeToFind(Window.class).searchForExactType(false).build());
            if (windowField == null) {
                return null;
            }
            Window window = (Window) windowField.get(rootView);
            if (window != null && window.getCallback() instanceof Dialog) {
                return (Dialog) window.getCallback();
            }
        } catch (Exception e) {
            // a view whose window can't be read belongs to no dialog here
        }
        return null;
    }

    private class AdHandler {
        final JSONObject setupJson;

        AdHandler(JSONObject setupJson) {
            this.setupJson = setupJson;
        }

        // A copy of the setup JSON with the session id.
        JSONObject json() {
            JSONObject json = JsonUtils.copy(setupJson);
            SessionIdHolder holder = sessionIdHolder;
            if (holder != null) {
                try {
                    json.put(Constants.EVENT_KEY_SESSION_ID, holder.getSessionId());
                } catch (JSONException e) {
                    // the handler gets the JSON without the session id
                }
            }
            return json;
        }
    }

    private final class ActivityHandler extends AdHandler {
        final IActivityAdListener listener;
        final ActivityJsonProvider provider;

        ActivityHandler(JSONObject setupJson, IActivityAdListener listener, ActivityJsonProvider provider) {
            super(setupJson);
            this.listener = listener;
            this.provider = provider;
        }

        JSONObject jsonFor(Activity activity) {
            return JsonUtils.merge(json(), provider.getActivityJson(activity));
        }
    }

    private final class WindowViewHandler extends AdHandler {
        final IWindowViewAdListener listener;

        WindowViewHandler(JSONObject setupJson, IWindowViewAdListener listener) {
            super(setupJson);
            this.listener = listener;
        }
    }

    private final class ViewHandler extends AdHandler {
        final IViewAdListener listener;

        ViewHandler(JSONObject setupJson, IViewAdListener listener) {
            super(setupJson);
            this.listener = listener;
        }
    }
}
