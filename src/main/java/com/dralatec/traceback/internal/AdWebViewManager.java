package com.dralatec.traceback.internal;

import android.graphics.Color;
import android.webkit.WebView;

import com.dralatec.traceback.IAdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the web views an AdDisplayer binds to an ad (or to all of its ads): the ad listener they report to,
 * the settings of the current show and the log tag that is the ad's view key.
 */
public class AdWebViewManager {
    private IAdListener<WebView, ?> listener;
    private final List<WeakReference<WebView>> webViews = new ArrayList<>();
    private String logTag;

    private String baseUrl;
    private String contentId;
    private List<String> allowedUrls;
    private boolean preload;
    private boolean clearOnShow;
    private boolean transparent;

    // Takes the listener the ad's events go to (set once, when AdDisplayer creates the manager).
    <T> void setListener(IAdListener<WebView, T> listener) {
        this.listener = listener;
    }

    // Lets go of the web views of the previous show.
    synchronized void release() {
        webViews.clear();
    }

    void init(String baseUrl, String contentId, List<String> allowedUrls, boolean preload, boolean clearOnShow,
              boolean transparent) {
        this.baseUrl = baseUrl;
        this.contentId = contentId;
        this.allowedUrls = allowedUrls;
        this.preload = preload;
        this.clearOnShow = clearOnShow;
        this.transparent = transparent;
    }

    void setLogTag(String tag) {
        this.logTag = tag;
    }

    // The ad's view key.
    String getLogTag(Object ad) {
        return logTag;
    }

    synchronized void addWebViews(List<WebView> views) {
        for (WebView webView : views) {
            if (transparent) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
            webViews.add(new WeakReference<>(webView));
        }
    }

    // The first bound web view still alive, or null.
    synchronized WebView getWebView() {
        for (WeakReference<WebView> reference : webViews) {
            WebView webView = reference.get();
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }
}
