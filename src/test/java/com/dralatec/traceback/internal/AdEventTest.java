package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IAdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Ad events (through the ad-event sender of the connector manager the SDK's start builds), web-view ads, creative
 * info and the SDK descriptors.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventTest {
    private final TestSdk.RecordingAdListener listener = new TestSdk.RecordingAdListener();
    private TracebackImpl impl;
    private AdEventReporter sender;

    // Starts the SDK with the app's ad listener (the web-view, creative-info and descriptor tests need no start).
    private void start() throws Exception {
        impl = TestSdk.start(listener);
        sender = TracebackImpl.adManagerOf(impl).getAdEventSender();
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (impl != null) {
            TestSdk.stop(impl);
        }
    }

    // The events fired so far (stored ads are read on the store's thread, events fired on the connector thread).
    private List<AdEvent> events() throws Exception {
        TestSdk.drain(KeevaStore.getHandler());
        TestSdk.drain(TracebackImpl.adManagerOf(impl).agent.getConnectorHandler());
        List<AdEvent> events = new ArrayList<>(listener.events);
        listener.events.clear();
        return events;
    }

    private static JSONObject ad(String id, Advertising.AdType type) throws Exception {
        return new JSONObject().put(JsonKeys.AD_ID, id).put(JsonKeys.AD_TYPE, type.getValue()).put(JsonKeys.PLACEMENT, "p");
    }

    // A shown ad is reported to the app's listener once until it is closed, and each step is fired as a
    // named event to the listeners, on the connector thread.
    @Test
    public void showsAnAdOnceAndClosesIt() throws Exception {
        start();
        sender.handleAdShown(ad("a1", Advertising.AdType.INTERSTITIAL));
        sender.handleAdShown(ad("a1", Advertising.AdType.INTERSTITIAL));
        assertEquals(Collections.singletonList("displayed p INTERSTITIAL"), listener.calls);
        List<AdEvent> shown = events();
        assertEquals(1, shown.size());
        assertEquals("a1", shown.get(0).getData().getString(JsonKeys.AD_ID));

        sender.onAdClosed(ad("a1", Advertising.AdType.INTERSTITIAL));
        assertEquals("closed p INTERSTITIAL", listener.calls.get(1));
        List<AdEvent> closed = events();
        assertEquals(1, closed.size());
        assertEquals("a1", closed.get(0).getData().getString(JsonKeys.AD_ID));

        sender.handleAdShown(ad("a1", Advertising.AdType.INTERSTITIAL));
        assertEquals(3, listener.calls.size());
    }

    // When a shown ad counts as shown again: an inline ad after more than 250 ms, any ad asked to (skip_show);
    // one already reported is not told to the app; a reportable request or close of an unseen ad shows it first.
    @Test
    public void showRulesForRepeatsAndReportableAds() throws Exception {
        start();
        sender.handleAdShown(ad("b1", Advertising.AdType.BANNER));
        sender.handleAdShown(ad("b1", Advertising.AdType.BANNER));
        assertEquals(1, listener.calls.size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        sender.handleAdShown(ad("b1", Advertising.AdType.BANNER));
        assertEquals(2, listener.calls.size());

        sender.handleAdShown(ad("i1", Advertising.AdType.INTERSTITIAL));
        sender.handleAdShown(ad("i1", Advertising.AdType.INTERSTITIAL).put(JsonKeys.SKIP_SHOW, true));
        assertEquals(4, listener.calls.size());
        sender.handleAdShown(ad("i2", Advertising.AdType.INTERSTITIAL).put(JsonKeys.DISPLAY_REPORTED, true));
        assertEquals(4, listener.calls.size());

        sender.onAdRequested(ad("i3", Advertising.AdType.INTERSTITIAL).put(JsonKeys.REPORTABLE, true));
        assertEquals("displayed p INTERSTITIAL", listener.calls.get(4));
        sender.onAdClosed(ad("i4", Advertising.AdType.INTERSTITIAL).put(JsonKeys.REPORTABLE, true));
        assertEquals(Arrays.asList("displayed p INTERSTITIAL", "closed p INTERSTITIAL"), listener.calls.subList(5, 7));
    }

    // Repeated displays and requests of one ad carry their count (under a hidden key: the one entry the sender
    // adds); displays are counted only while no impression was; a full-screen ad's events carry the time since
    // it was shown, an inline ad's do not.
    @Test
    public void countsDisplaysAndRequestsAndTimesFullScreenAds() throws Exception {
        start();
        JSONObject first = ad("c", Advertising.AdType.BANNER);
        sender.onAdDisplayed(first);
        assertEquals(0, count(first));
        JSONObject second = ad("c", Advertising.AdType.BANNER);
        sender.onAdDisplayed(second);
        assertEquals(2, count(second));
        JSONObject impression = ad("c", Advertising.AdType.BANNER);
        sender.onAdImpressionCount(impression);
        assertEquals(3, count(impression));
        JSONObject afterImpression = ad("c", Advertising.AdType.BANNER);
        sender.onAdDisplayed(afterImpression);
        assertEquals(3, count(afterImpression));

        sender.onAdRequested(ad("r", Advertising.AdType.BANNER));
        // a second request in the same millisecond is not counted: wait for the clock to move on
        long requested = TimeSource.getInstance().getClock().getTime();
        while (TimeSource.getInstance().getClock().getTime() == requested) {
            Thread.yield();
        }
        JSONObject request = ad("r", Advertising.AdType.BANNER);
        sender.onAdRequested(request);
        assertEquals(2, count(request));

        sender.handleAdShown(ad("f", Advertising.AdType.INTERSTITIAL).put(JsonKeys.TIMESTAMP, 1000));
        JSONObject fullScreen = ad("f", Advertising.AdType.INTERSTITIAL).put(JsonKeys.TIMESTAMP, 1500);
        sender.onAdPreloaded(fullScreen);
        assertEquals(500, fullScreen.getLong(JsonKeys.ELAPSED_TIME));
        JSONObject inline = ad("g", Advertising.AdType.BANNER).put(JsonKeys.TIMESTAMP, 1500);
        sender.onAdPreloaded(inline);
        assertFalse(inline.has(JsonKeys.ELAPSED_TIME));
    }

    private static int count(JSONObject data) throws Exception {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals(JsonKeys.AD_ID) && !key.equals(JsonKeys.AD_TYPE) && !key.equals(JsonKeys.PLACEMENT)) {
                return data.getInt(key);
            }
        }
        return 0;
    }

    // Advertisers are identified from the store URL (or the fallback URL) unless given; an advertiser is stored
    // once (later ads of it are marked as known), is known to the next start, and the stored ads are fired again
    // when the last refresh is more than 10 s old.
    @Test
    public void identifiesStoresAndRefreshesAdvertisers() throws Exception {
        start();
        String url = "https://example.com/app";
        JSONObject started = new JSONObject().put(JsonKeys.AD_TYPE, 1).put(JsonKeys.FALLBACK_URL, url);
        sender.onAdStarted(started);
        assertEquals(url, started.getString(JsonKeys.ADVERTISER_ID_VALUE));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(), started.getInt(JsonKeys.ADVERTISER_ID_TYPE));
        JSONObject given = new JSONObject().put(JsonKeys.STORE_URL, url).put(JsonKeys.ADVERTISER_ID_VALUE, "given");
        sender.onAdStarted(given);
        assertEquals("given", given.getString(JsonKeys.ADVERTISER_ID_VALUE));
        assertFalse(given.has(JsonKeys.ADVERTISER_ID_TYPE));

        JSONObject left = new JSONObject().put(JsonKeys.ADVERTISER_ID_VALUE, "com.x")
                .put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        sender.onAdLeftApp(left);
        assertTrue(left.getBoolean(JsonKeys.HANDLED));
        JSONObject again = new JSONObject(left.toString());
        again.remove(JsonKeys.HANDLED);
        sender.onAdLeftApp(again);
        assertFalse(again.has(JsonKeys.HANDLED));
        assertEquals(3, again.length());
        events();

        sender.onAdLoaded(new JSONObject());
        assertEquals(1, events().size());
        // the refresh runs on the wall clock: move its last run 11 s back
        Field lastRefresh = TestSdk.field(AdEventReporter.class, "lastRefreshTime");
        lastRefresh.setLong(sender, lastRefresh.getLong(sender) - 11000);
        sender.onAdLoaded(new JSONObject());
        List<AdEvent> refreshed = events();
        assertEquals(2, refreshed.size());
        assertTrue((refreshed.get(0).getData().toString() + refreshed.get(1).getData()).contains("com.x"));

        TestSdk.stop(impl);
        impl = TestSdk.start(null);
        TestSdk.drain(KeevaStore.getHandler());
        JSONObject nextStart = new JSONObject(again.toString());
        TracebackImpl.adManagerOf(impl).getAdEventSender().onAdLeftApp(nextStart);
        assertFalse(nextStart.has(JsonKeys.HANDLED));
    }

    /** An ad displayer over web views, as an ad SDK's connector writes one. */
    static class TestDisplayer extends AdDisplayer<Object> {
        final List<WebView> webViews = new ArrayList<>();
        View view;

        @Override AdWebViewManager createHandler() { return new AdWebViewManager(); }
        @Override View getView(Object ad) { return view; }
        @Override IAdListener<WebView, Object> getAdListener() { return this; }
        @Override void collectWebViews(Object ad, List<WebView> dest) { dest.addAll(webViews); }
    }

    /** Records the displayed and closed calls an ad displayer forwards: view key, time, web view. */
    static class WebViewAdListener implements IAdListener<WebView, Object> {
        final List<Object[]> calls = new ArrayList<>();

        @Override public void onAdDisplayed(JSONObject extra, WebView view, Object ad) { calls.add(new Object[]{"displayed", extra, view, ad}); }
        @Override public void onAdClosed(JSONObject extra, WebView view, Object ad) { calls.add(new Object[]{"closed", extra, view, ad}); }
        @Override public void onAdDisplayedExtra(JSONObject extra, WebView view, Object ad) { }
        @Override public void onAdClickedFromJs(JSONObject extra, WebView view, Object uri, Object ad) { }
        @Override public void onAdClicked(JSONObject extra, WebView view, Object uri, Object ad) { }
        @Override public void onViewAttached(JSONObject extra, WebView view, Object ad) { }
        @Override public void onWebChromeClientEvent(JSONObject extra, WebView view, Object data, Object ad) { }
        @Override public void onCustomEvent(JSONObject extra, WebView view, Object ad) { }

        String viewKey(int call) throws Exception {
            return ((JSONObject) calls.get(call)[1]).getString(JsonKeys.VIEW_KEY);
        }
    }

    // A shown ad's web views are bound to its manager; displayed and closed reach the listener with the
    // ad's web view, its view key and the time.
    @Test
    public void webViewAdIsDisplayedAndClosedWithItsViewKey() throws Exception {
        TestDisplayer displayer = new TestDisplayer();
        displayer.setOptions(displayer.new DisplayOptions().setCollectWebViews(true));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        displayer.webViews.add(webView);
        WebViewAdListener recorder = new WebViewAdListener();
        displayer.setListener(recorder);
        Object ad = new Object();

        displayer.showAd(ad, "tag");
        Object[] displayed = recorder.calls.get(0);
        assertEquals("displayed", displayed[0]);
        assertSame(webView, displayed[2]);
        assertSame(ad, displayed[3]);
        assertEquals("tag", recorder.viewKey(0));
        assertTrue(((JSONObject) displayed[1]).getLong(JsonKeys.TIMESTAMP) > 0);

        displayer.notifyAdClosed(ad);
        Object[] closed = recorder.calls.get(1);
        assertEquals("closed", closed[0]);
        assertSame(webView, closed[2]);
        assertEquals("tag", recorder.viewKey(1));
    }

    // The display options: web views that appear only after a layout are bound then; a hash id replaces the view
    // key; the display may wait for the main thread; per-view managers keep each ad's key.
    @Test
    public void displayOptionsBindLaterHashAndKeepKeysPerAd() throws Exception {
        TestDisplayer displayer = new TestDisplayer();
        displayer.setOptions(displayer.new DisplayOptions().setCollectWebViews(true).setUseHashId(true));
        WebViewAdListener recorder = new WebViewAdListener();
        displayer.setListener(recorder);
        displayer.view = new FrameLayout(RuntimeEnvironment.getApplication());
        Object ad = new Object();
        displayer.showAd(ad, "tag");
        assertNull(recorder.calls.get(0)[2]);
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        displayer.webViews.add(webView);
        displayer.view.layout(0, 0, 10, 10);
        displayer.notifyAdClosed(ad);
        assertSame(webView, recorder.calls.get(1)[2]);
        assertEquals(Integer.toHexString(webView.hashCode()), recorder.viewKey(1));

        TestDisplayer perView = new TestDisplayer();
        perView.setOptions(perView.new DisplayOptions().setCollectWebViews(true).setPerView(true).setPostToUiThread(true));
        perView.webViews.add(webView);
        WebViewAdListener perViewRecorder = new WebViewAdListener();
        perView.setListener(perViewRecorder);
        Object first = new Object();
        perView.showAd(first, "first");
        perView.showAd(new Object(), "second");
        assertTrue(perViewRecorder.calls.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(2, perViewRecorder.calls.size());
        perView.notifyAdClosed(first);
        assertEquals("first", perViewRecorder.viewKey(2));
    }

    // Creative info keeps each URL once (empty ones dropped) and gives the type's value, the first
    // destination and final URL, and the whole lists once there are two or more.
    @Test
    public void creativeInfoKeepsUniqueUrlsAndType() throws Exception {
        CreativeInfoImpl info = new CreativeInfoImpl();
        assertEquals(0, info.toJSONObject().length());
        info.setCreativeType(Advertising.CreativeType.VIDEO);
        info.setCreativeType(null);
        info.addSourceUrl("s1");
        info.addSourceUrl("s1");
        info.addSourceUrl("");
        info.addSourceUrlList(Arrays.asList("s2", "s1", ""));
        info.addDestUrl("d1");
        info.addFinalUrlList(Arrays.asList("f1", "f2", "f1"));
        info.addImageUrl("i1");
        info.addEndCardImageUrlList(Collections.singletonList("e1"));
        info.addIconUrl("c1");
        info.addVideoUrlList(Arrays.asList("v1", "v1"));
        JSONObject json = info.toJSONObject();
        assertEquals(Advertising.CreativeType.VIDEO.getValue(), json.getInt(JsonKeys.CREATIVE_TYPE));
        assertEquals("[\"s1\",\"s2\"]", json.getJSONArray(JsonKeys.SOURCE_URLS).toString());
        assertEquals("d1", json.getString(JsonKeys.DEST_URL));
        assertFalse(json.has(JsonKeys.DEST_URLS));
        assertEquals("f1", json.getString(JsonKeys.FINAL_URL));
        assertEquals("[\"f1\",\"f2\"]", json.getJSONArray(JsonKeys.FINAL_URLS).toString());
        assertEquals("[\"i1\"]", json.getJSONArray(JsonKeys.IMAGE_URLS).toString());
        assertEquals("[\"e1\"]", json.getJSONArray(JsonKeys.END_CARD_IMAGE_URLS).toString());
        assertEquals("[\"c1\"]", json.getJSONArray(JsonKeys.ICON_URLS).toString());
        assertEquals("[\"v1\"]", json.getJSONArray(JsonKeys.VIDEO_URLS).toString());

        info.addDestUrlList(Arrays.asList("d1", "d2"));
        json = info.toJSONObject();
        assertEquals("d1", json.getString(JsonKeys.DEST_URL));
        assertEquals("[\"d1\",\"d2\"]", json.getJSONArray(JsonKeys.DEST_URLS).toString());
    }

    // Each SDK descriptor gives its ad SDK's class (the stand-in); its name is hidden, so only its
    // lookup is run (twice, as the counters the lookups step must not trip).
    @Test
    public void sdkDescriptorsGiveTheirAdSdkClasses() {
        Object[][] descriptors = {
                {new AdColonyDescriptor(), com.adcolony.sdk.AdColony.class},
                {new AdRegistrationDescriptor(), com.amazon.device.ads.AdRegistration.class},
                {new AdSettingsName(), com.facebook.ads.AdSettings.class},
                {new AppTrackerDecoder(), com.apptracker.android.track.AppTracker.class},
                {new CloudTechDescriptor(), com.cloudtech.ads.core.CTService.class},
                {new FuseSdkName(), com.upsight.mediation.FuseSDK.class},
                {new FyberName(), com.fyber.Fyber.class},
                {new HeyzapName(), com.heyzap.sdk.ads.HeyzapAds.class},
                {new HyprMxName(), com.hyprmx.android.sdk.utility.HyprMXProperties.class},
                {new InMobiName(), com.inmobi.sdk.InMobiSdk.class},
                {new IronSourceName(), com.ironsource.mediationsdk.IronSource.class},
                {new MMSDKDecoder(), com.millennialmedia.MMSDK.class},
                {new MediaBrixDecoder(), com.mediabrix.android.service.MediaBrixService.class},
                {new MoPubDecoder(), com.mopub.common.MoPub.class},
                {new MobFoxReportRef(), com.mobfox.sdk.logging.MobFoxReport.class},
                {new ObfuscatedStrings.InneractiveDecoder(), com.fyber.inneractive.sdk.external.InneractiveAdManager.class},
                {new ObfuscatedStrings.SubstitutionDecoder(), com.inneractive.api.ads.sdk.InneractiveAdManager.class},
                {new OpenXSettingsRef(), com.openx.view.plugplay.sdk.OXSettings.class},
                {new PresageRef(), io.presage.Presage.class},
                {new RfmAdManagerRef(), com.rfm.sdk.AdManager.class},
                {new SlotControllerDecoder(), com.lifestreet.android.lsmsdk.SlotController.class},
                {new SmaatoValuesRef(), com.smaato.soma.bannerutilities.constant.Values.class},
                {new TapjoyDescriptor(), com.tapjoy.Tapjoy.class},
                {new UnityDescriptors.UnityMonetizationDescriptor(), com.unity3d.services.monetization.UnityMonetization.class},
                {new UnityDescriptors.UnityAds2Descriptor(), com.unity3d.ads2.UnityAds.class},
                {new UnityDescriptors.UnityAdsDescriptor(), com.unity3d.ads.UnityAds.class},
                {new YouAppiRef(), com.youappi.sdk.YouAPPi.class},
        };
        for (Object[] entry : descriptors) {
            SdkDescriptor descriptor = (SdkDescriptor) entry[0];
            for (int i = 0; i < 2; i++) {
                assertSame(entry[1], descriptor.getAdapterClass());
                assertNotNull(descriptor.getClassName());
            }
        }
    }
}
