/*
 * Shows an ad by preparing a web view manager for it, finding the ad's web views, binding them to
 * the manager and then reporting the display through the inherited listener chain. The options
 * decide several things: whether one manager is shared or each ad gets its own, whether web views
 * are gathered now or after a layout pass, and whether binding runs on the main thread.
 * showAdWithExtras must run first for an ad, because notifyAdClosed, bindWebViews and getViewKey
 * look up the manager it creates and would fail without one.
 */
package com.dralatec.traceback.internal;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class AdDisplayer<T> extends ForwardingAdListener<WebView, T> {
    /**
     * Keys are held weakly, so an ad's manager drops out of the map once nothing else references
     * that ad object.
     */
    private Map<T, AdWebViewManager> handlersByView = new WeakHashMap<>();
    private AdWebViewManager handler;
    /**
     * setOptions replaces this whole object, and setBaseUrl writes into whichever instance is
     * current at the time.
     */
    DisplayOptions options = new DisplayOptions();

    final void setOptions(DisplayOptions options) {
        this.options = options;
    }

    final void setBaseUrl(String baseUrl) {
        options.baseUrl = baseUrl;
    }

    abstract AdWebViewManager createHandler();
    abstract View getView(T ad);
    abstract IAdListener<WebView, T> getAdListener();
    abstract void collectWebViews(T ad, List<WebView> dest);

    void showAd(T ad, String logTag) {
        showAdWithExtras(new JSONObject(), ad, logTag);
    }

    final void showAdWithExtras(final JSONObject extras, final T ad, final String logTag) {
        // Preloading needs a non-empty content id; for example, preload true with a null or empty
        // contentId yields false.
        boolean preload = options.preload && !TextUtils.isEmpty(options.contentId);

        AdWebViewManager current;
        if (options.perView) {
            current = handlersByView.get(ad);
        } else {
            current = handler;
        }
        // Managers are created lazily, and the listener is attached only at creation, so a reused
        // manager keeps its first listener.
        if (current == null) {
            current = createHandler();
            if (options.perView) {
                handlersByView.put(ad, current);
            } else {
                this.handler = current;
            }

            current.setListener(getAdListener());
        }

        // Releasing before init means a reused manager starts fresh on every show.
        current.release();
        current.init(options.baseUrl, options.contentId, options.allowedUrls,
                preload, options.clearOnShow, options.transparent);
        current.setLogTag(logTag);

        if (options.collectWebViews) {
            final List<WebView> webViews = new ArrayList<>();
            collectWebViews(ad, webViews);
            // With waitForLayout set and web views already present, binding happens now and again
            // on the first layout pass that finds views.
            if (webViews.size() == 0 || options.waitForLayout) {
                View adView = getView(ad);
                if (adView != null) {
                    // Picks up the ad's web views once they appear after a layout pass.
                    adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            List<WebView> laidOut = new ArrayList<>();
                            collectWebViews(ad, laidOut);
                            if (laidOut.size() > 0) {
                                // The listener removes itself after the first pass that finds web
                                // views, so each registration binds at most once.
                                v.removeOnLayoutChangeListener(this);
                                bindWebViews(ad, laidOut);
                            }
                        }
                    });
                }
                // With nothing to bind yet, the display is reported at once with a null view,
                // before any layout pass.
                if (webViews.size() == 0) {
                    super.onAdDisplayed(extras, null, ad);
                    return;
                }
            }
            if (!options.postToUiThread) {
                bindWebViews(ad, webViews);
                super.onAdDisplayed(extras, webViews.get(0), ad);
            } else {
                // Both binding and the callback are deferred to the main thread; the list captured
                // here is the one collected above.
                MainThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        bindWebViews(ad, webViews);
                        // AdDisplayer.super reaches the base class's display event, skipping this
                        // class's override, which would report the extra event instead.
                        AdDisplayer.super.onAdDisplayed(extras, webViews.get(0), ad);
                    }
                });
            }
        } else {
            super.onAdDisplayed(extras, null, ad);
        }
    }

    void notifyAdClosed(T ad) {
        // The manager must already exist for this ad, or for the shared case, which means a prior
        // show call.
        onAdClosed(new JSONObject(),
                (options.perView ? handlersByView.get(ad) : handler).getWebView(), ad);
    }

    private void bindWebViews(T ad, List<WebView> webViews) {
        (options.perView ? handlersByView.get(ad) : handler).addWebViews(webViews);

        // The log tag becomes the first web view's hash code in hex, replacing the tag set during
        // show.
        if (options.useHashId) {
            (options.perView ? handlersByView.get(ad) : handler).setLogTag(
                    Integer.toHexString(webViews.get(0).hashCode()));
        }
    }

    @Override
    protected final String getViewKey(Object ad) {
        // The view key added to every event's extras is the manager's log tag for this ad.
        return (options.perView ? handlersByView.get(ad) : handler).getLogTag(ad);
    }

    /**
     * Display calls from outside are reported as the extra event; only showAdWithExtras reaches
     * the plain display event.
     */
    @Override
    public void onAdDisplayed(JSONObject extra, WebView webView, T ad) {
        super.onAdDisplayedExtra(extra, webView, ad);
    }

    /**
     * Setters return this so options can be chained before being passed to setOptions.
     */
    public class DisplayOptions {
        private AdDisplayer owner;

        private boolean collectWebViews;
        private boolean preload;
        boolean waitForLayout;

        private String baseUrl;
        private String contentId;
        private boolean perView;
        private boolean postToUiThread;
        private boolean clearOnShow;
        private boolean transparent;
        private boolean useHashId;
        private List<String> allowedUrls;

        public DisplayOptions(AdDisplayer owner) {
            this.owner = owner;
        }
        public DisplayOptions() { }

        public final DisplayOptions setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
        public final DisplayOptions setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }
        public final DisplayOptions setAllowedUrls(List<String> allowedUrls) {
            this.allowedUrls = allowedUrls;
            return this;
        }
        public final DisplayOptions setUseHashId(boolean useHashId) {
            this.useHashId = useHashId;
            return this;
        }
        public final DisplayOptions setClearOnShow(boolean clearOnShow) {
            this.clearOnShow = clearOnShow;
            return this;
        }
        public final DisplayOptions setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }
        public final DisplayOptions setWaitForLayout(boolean waitForLayout) {
            this.waitForLayout = waitForLayout;
            return this;
        }
        public final DisplayOptions setCollectWebViews(boolean collectWebViews) {
            this.collectWebViews = collectWebViews;
            return this;
        }
        public final DisplayOptions setTransparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }
        public final DisplayOptions setPerView(boolean perView) {
            this.perView = perView;
            return this;
        }
        public final DisplayOptions setPostToUiThread(boolean postToUiThread) {
            this.postToUiThread = postToUiThread;
            return this;
        }
    }
}
