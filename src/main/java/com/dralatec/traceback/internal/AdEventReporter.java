/*
 * Turns ad lifecycle callbacks, each carrying a JSONObject, into named events. Each onAd and
 * report method first fills in derived fields, such as the elapsed time since the session start,
 * an advertiser id taken from store URLs, or request and display counts, and then calls
 * expandData. expandData drops an empty ad id and the reportable flag and posts fireEvent on the
 * handler given at construction; fireEvent passes one AdEvent to the set listener and then to each
 * added listener. Maps keyed by ad id remember when an ad was last shown, how often it was
 * requested or displayed, and whether an impression was counted. Every expandData call, and every
 * switch of the app to the background or foreground, re-sends all AdStore entries at most once per
 * ten seconds.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fireEvent overrides the EventDispatcher hook; the session and report managers go only to the
 * superclass.
 */
public class AdEventReporter extends EventDispatcher {

	/**
	 * Set once by loadCipherTable in the static initializer; decodeString reads both fields.
	 */
	private static long cipherKey;
	private static char[] cipherTable;
	/**
	 * Mixed into every char by decodeRefreshEventName, as the next key is by
	 * decodeDelayedEventName.
	 */
	private static final long REFRESH_EVENT_KEY = 8910195049456621869L;
	private static final long DELAYED_EVENT_KEY = 9147637031168675067L;

	static {
		// Must run before any decodeString call, because the cipher table is null until this fills
		// it.
		loadCipherTable();
	}

	/**
	 * May be null; fireEvent, handleAdShown and onAdClosed check it before calling it.
	 */
	private AdListener listener;
	/**
	 * Copy-on-write, so the loops in fireEvent, handleAdShown and onAdClosed iterate over a
	 * snapshot, and a listener added during a callback does not break them.
	 */
	private final List<AdListener> addedListeners = new CopyOnWriteArrayList<>();
	private final List<ConnectorEventExpander> eventExpanders = new CopyOnWriteArrayList<>();

	/**
	 * 10 000 ms, the minimum gap between two AdStore re-sends in refreshIfStale.
	 */
	private static final long refreshIntervalMs = TimeUnit.SECONDS.toMillis(10L);
	/**
	 * Starts at 0, so the first refreshIfStale check always re-sends.
	 */
	private long lastRefreshTime;
	private AdStore adStore;
	private Handler handler;
	/**
	 * Subtracted from event timestamps to get the elapsed time of full screen ads; handleAdShown
	 * and resetSessionStartTime move it.
	 */
	private long sessionStartTime = System.currentTimeMillis();
	/**
	 * Timestamp of the last onAdClosed; a synthetic shown event needs more than 2000 ms since it.
	 */
	private long lastReportTime = 0;

	/**
	 * Values come from TracebackUtils.getElapsedMillis; an entry means the ad counts as shown
	 * until onAdClosed removes it.
	 */
	private Map<String, Long> lastShownTimes = new HashMap<>();

	/**
	 * Reset to 0 by each handleAdShown that gets past the repeat check, so counting restarts with
	 * every showing.
	 */
	private Map<String, Integer> requestCounts = new HashMap<>();
	private Map<String, Long> lastRequestTimes = new HashMap<>();

	/**
	 * Reset to 0 with shownFlags false for each full screen showing; raised by onAdImpressionCount
	 * and onAdDisplayed.
	 */
	private Map<String, Integer> displayCounts = new HashMap<>();
	private Map<String, Boolean> shownFlags = new HashMap<>();

	public AdEventReporter(Context context, Handler handler, SessionManager sessionManager, ReportManager reportManager) {
		super(sessionManager, reportManager);
		this.handler = handler;
		adStore = new AdStore(context);

		// Both the background and the foreground switch only trigger the time-gated AdStore
		// re-send.
		ActivityTracker.getInstance().addListener(new ActivityListener() {
			@Override
			public void onAppSentToBackground(Activity activity) {
				refreshIfStale();
			}

			@Override
			public void onAppReturnedToForeground(Activity activity) {
				refreshIfStale();
			}
		});
	}

	public final void setListener(AdListener listener) {
		this.listener = listener;
	}

	// Further listeners (the app's) get the same callbacks as the one set above.
	public final void addListener(AdListener listener) {
		addedListeners.add(listener);
	}

	public final void addEventExpander(ConnectorEventExpander expander) {
		eventExpanders.add(expander);
	}

	// Hands a named event to the listeners (through ConnectorManager's, on to the session).
	@Override
	public void fireEvent(String eventName, JSONObject data) {
		AdEvent event = new AdEvent(eventName, data);
		if (listener != null)
			listener.onAdEvent(event);
		for (AdListener added : addedListeners)
			added.onAdEvent(event);
	}

	public final void resetSessionStartTime() {
		sessionStartTime = System.currentTimeMillis();
	}


	/**
	 * Records a showing of an ad and, unless it is a repeat, tells listeners through adDisplayed
	 * and fires the shown event.
	 */
	public final void handleAdShown(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");
		boolean skipShow = data.optBoolean(JsonKeys.SKIP_SHOW);
		// These two fields are removed before any early return, so they never reach a fired event.
		data.remove(JsonKeys.SKIP_SHOW);
		data.remove(JsonKeys.ELAPSED_TIME);

		int typeVal = data.optInt(JsonKeys.AD_TYPE);

		boolean isExternal = Advertising.AdType.fromInt(typeVal) == Advertising.AdType.EXTERNAL;
		if (isExternal) {
			// External ads get a suffix on their id, which then keys all maps and is written back
			// into data; if that put fails, only the local id carries the suffix.
			adId = adId + decodeString('\u93c9', 0, 4).intern();
			try {
				data.put(JsonKeys.AD_ID, adId);
			} catch (JSONException ignored) {}
		}

		// Elapsed clock, compared only with other values from the same clock in lastShownTimes.
		long now = TracebackUtils.getElapsedMillis();

		// An ad that is already shown is reported again only for inline types, and only after more than 250 ms
		if (!skipShow && lastShownTimes.containsKey(adId)) {
			Advertising.AdType type = Advertising.AdType.fromInt(typeVal);
			boolean isInline = type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL;
			// Example: an inline ad shown at 1000 and again at 1200 is a repeat (200 <= 250); its
			// time moves to 1200, so a call at 1400 is a repeat too, while one at 1500 passes. A
			// full screen ad always returns here until onAdClosed removes its entry.
			if (!isInline || now - lastShownTimes.get(adId) <= 250) {
				lastShownTimes.put(adId, now);
				return;
			}
		}
		// Cleared so onAdRequested counts the requests of this showing from 1.
		requestCounts.put(adId, 0);
		lastRequestTimes.put(adId, 0L);


		boolean isCtr = Advertising.AdType.fromInt(typeVal) == Advertising.AdType.BANNER ||
				Advertising.AdType.fromInt(typeVal) == Advertising.AdType.NATIVE ||
				Advertising.AdType.fromInt(typeVal) == Advertising.AdType.NATIVE_HTML ||
				Advertising.AdType.fromInt(typeVal) == Advertising.AdType.EXTERNAL;

		// Full screen ads start a new session and reset their display state
		if (!isCtr) {
			// The ad's own timestamp, or now when it has none, becomes the base for elapsed times.
			sessionStartTime = data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis());

			displayCounts.put(adId, 0);

			shownFlags.put(adId, false);
		}
		
		// With the flag present, neither the listeners nor the event are reached, but the shown
		// time below is still recorded.
		if (!data.has(JsonKeys.DISPLAY_REPORTED)) {
			if (listener != null)
				listener.adDisplayed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(typeVal));
			for (AdListener added : addedListeners)
				added.adDisplayed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(typeVal));
			putAdvertiserId(data);
			expandData(decodeString('\u677b', 4, 12).intern(), data);
		}

		lastShownTimes.put(adId, now);
	}

	public final void onAdLoaded(JSONObject data) {
		expandData(decodeString('\uc7a2', 16, 19).intern(), data);
	}

	public final void onAdStarted(JSONObject data) {
		ensureElapsedTime(data);
		putAdvertiserId(data);
		expandData(decodeString('\u934b', 35, 12).intern(), data);
	}

	/**
	 * Fires the event 5 ms later with its timestamp raised by 5; new Handler() binds to the
	 * calling thread's Looper, so this must be called on a thread that has one.
	 */
	public final void scheduleDelayedEvent(final JSONObject data) {
		ensureElapsedTime(data);
		putAdvertiserId(data);
		try {
			if (data.has(JsonKeys.TIMESTAMP)) {
				data.put(JsonKeys.TIMESTAMP, data.optLong(JsonKeys.TIMESTAMP) + 5);
			}
		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\ucc7c', 733, 23).intern(), e);
		}
		new Handler().postDelayed(new SafeRunnable() {
			@Override
			public void safeRun() {
				expandData(decodeDelayedEventName("").intern(), data);
			}
		}, 5);
	}

	public final void onAdEventA(JSONObject data) {
		expandData(decodeString('\0', 47, 11).intern(), data);
	}

	public final void onAdTimedEvent(JSONObject data) {
		ensureElapsedTime(data);
		expandData(decodeString('\ucc24', 58, 11).intern(), data);
	}

	/**
	 * Adds the advertiser fields through ensureAdId, then the elapsed time for full screen ads; a
	 * missing ad type is logged and the event is still fired.
	 */
	public final void onAdTrackedEvent(JSONObject data) {
		ensureAdId(data);

		try {
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			boolean isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			if (!data.has(JsonKeys.ELAPSED_TIME) && !isCtr) {
				data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
			}
		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\u3e83', 89, 50).intern());
		}

		expandData(decodeString('\ucf4c', 139, 11).intern(), data);
	}

	public final void onAdRequested(JSONObject data) {
		// Copied before any field is added, so a shown event raised below gets the caller's fields
		// only.
		JSONObject originalCopy = JsonUtils.copy(data);

		String adId = data.optString(JsonKeys.AD_ID, "");
		boolean skipDedup = data.optBoolean(JsonKeys.SKIP_DEDUP);

		if (!skipDedup) {
			Long lastReq = lastRequestTimes.get(adId);
			long now = TimeSource.getInstance().getClock().getTime();
			// Two requests for one ad at the same clock time count as one: the second becomes a
			// duplicate and is neither counted nor fired as a request.
			if (lastReq != null && now == lastReq) {
				skipDedup = true;
			}
			// Only reached when the caller did not ask to skip, so skipped requests leave the
			// stored time alone.
			lastRequestTimes.put(adId, now);
		}

		if (!skipDedup) {
			int count = (requestCounts.get(adId) != null ? requestCounts.get(adId) : 0) + 1;
			requestCounts.put(adId, count);
		}


		putAdvertiserId(data);
		ensureAdId(data);

		// Stays true when the ad type can't be read, so nothing type specific is done then
		boolean isCtr = true;
		try {
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			if (!data.has(JsonKeys.ELAPSED_TIME) && !isCtr) {
				data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
			}

			// Example: after a showing, the first counted request has count 1 and gets no field;
			// the second gets the field with 2.
			if (!skipDedup && requestCounts.get(adId) > 1) {
				data.put(decodeString('\u8927', 150, 8).intern(), requestCounts.get(adId));
			}

		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 158, 49).intern());
		}

		boolean shouldReport = data.optBoolean(JsonKeys.REPORTABLE);
		// A reportable full screen request for an ad not shown yet first records a showing from
		// the unmodified copy.
		if (shouldReport && !isCtr && !lastShownTimes.containsKey(adId)) {
			handleAdShown(originalCopy);
		}

		// Duplicates are fired under the name onAdTrackedEvent uses, and only when they carry a
		// URL; counted requests get their own name.
		if (skipDedup) {
			if (data.has(JsonKeys.URL)) {
				expandData(decodeString('\ucf4c', 139, 11).intern(), data);
			}
		} else {
			expandData(decodeString('\uec07', 207, 10).intern(), data);
		}
	}

	public final void onAdEventStripped(JSONObject data) {
		// The named field is removed before the event is fired.
		data.remove(decodeString('\0', 217, 9).intern());
		expandData(decodeString('\0', 226, 13).intern(), data);
	}

	public final void onAdUpdated(JSONObject data) {

		// The next three methods share one pattern: add the elapsed time for full screen ads, log
		// a missing ad type, and fire the event regardless.
		boolean isCtr = false;
		try {
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			if (!data.has(JsonKeys.ELAPSED_TIME) && !isCtr) {
				data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
			}

		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\ubd20', 239, 51).intern());
		}

		expandData(decodeString('\0', 290, 12).intern(), data);
	}

	public final void onAdCompleted(JSONObject data) {

		boolean isCtr = false;
		try {
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			if (!data.has(JsonKeys.ELAPSED_TIME) && !isCtr) {
				data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
			}

		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 302, 50).intern());
		}

		expandData(decodeString('\0', 352, 11).intern(), data);
	}

	public final void onAdFinished(JSONObject data) {

		boolean isCtr = false;
		try {
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			if (!data.has(JsonKeys.ELAPSED_TIME) && !isCtr) {
				data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
			}

		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 363, 48).intern());
		}

		expandData(decodeString('\uc49b', 411, 9).intern(), data);
	}

	/**
	 * Finds an advertiser id from the URL, or from a package-name id value, and records it once in
	 * AdStore. An id already in the cache only gets a marker field; a new one is stored with its
	 * timestamp and data, the same entries refreshIfStale re-sends later.
	 */
	private void ensureAdId(JSONObject data) {
		if (data.has(JsonKeys.URL) && !data.has(JsonKeys.ADVERTISER_ID)) {
			try {
				data.put(JsonKeys.ADVERTISER_ID, TracebackUtils.extractIdFromUrl(data.optString(JsonKeys.URL)));
			} catch (JSONException e) {
				LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 420, 35).intern() + e.getLocalizedMessage());
			}
		}

		String advertiserId = data.optString(JsonKeys.ADVERTISER_ID);
		if (TextUtils.isEmpty(advertiserId) &&
				data.optInt(JsonKeys.ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
			advertiserId = data.optString(JsonKeys.ADVERTISER_ID_VALUE);
		}

		if (TextUtils.isEmpty(advertiserId)) {
			return;
		}

		if (adStore.getCache().contains(advertiserId)) {
			try {
				data.put(decodeString('\ue17f', 455, 9).intern(), true);
			} catch (JSONException e) {
				LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 464, 38).intern() + e.getLocalizedMessage());
			}
			return;
		}
		adStore.put(advertiserId, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()), data);

		try {
			data.put(JsonKeys.HANDLED, true);
		} catch (JSONException ignored) {}
	}

	/**
	 * Keeps an existing id value. Otherwise it reads the store URL, or the fallback URL when that
	 * is empty, and tries three extractors in order: package name, first capture, then unwrapped
	 * nested URL. The first non-empty result is stored with its matching AdvertiserIdType.
	 */
	private static void putAdvertiserId(JSONObject data) {
		if (data.has(JsonKeys.ADVERTISER_ID_VALUE)) {
			return;
		}

		try {
			String storeUrl = data.optString(JsonKeys.STORE_URL);
			if (TextUtils.isEmpty(storeUrl)) {
				storeUrl = data.optString(JsonKeys.FALLBACK_URL);
			}

			String packageName = TracebackUtils.extractIdFromUrl(storeUrl);
			if (!TextUtils.isEmpty(packageName)) {
				data.put(JsonKeys.ADVERTISER_ID_VALUE, packageName);
				data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
				return;
			}

			String amazonId = TracebackUtils.extractFirstCapture(storeUrl);
			if (!TextUtils.isEmpty(amazonId)) {
				data.put(JsonKeys.ADVERTISER_ID_VALUE, amazonId);
				data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
				return;
			}

			String domain = TracebackUtils.unwrapNestedUrl(storeUrl);
			if (!TextUtils.isEmpty(domain)) {
				data.put(JsonKeys.ADVERTISER_ID_VALUE, domain);
				data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
			}

		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\u372c', 502, 33).intern(), e);
		}
	}

	/**
	 * Closing a reportable ad that was never shown first records a showing from a copy. Example: a
	 * close at 10 000 followed by an unshown reportable close at 11 500 gives no showing, since
	 * 1500 is not more than 2000.
	 */
	public final void onAdClosed(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");
		boolean shouldReport = data.optBoolean(JsonKeys.REPORTABLE);

		if (shouldReport && !lastShownTimes.containsKey(adId)) {
			if (data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastReportTime > 2000) {
				handleAdShown(JsonUtils.copy(data));
			}
		}

		ensureElapsedTime(data);
		putAdvertiserId(data);

		if (listener != null)
			listener.adClosed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(data.optInt(JsonKeys.AD_TYPE)));
		for (AdListener added : addedListeners)
			added.adClosed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(data.optInt(JsonKeys.AD_TYPE)));

		expandData(decodeString('\u14d4', 535, 9).intern(), data);


		// Removing the entry lets the next showing of this ad pass the repeat check in
		// handleAdShown.
		lastShownTimes.remove(adId);
		lastReportTime = data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * Marks that impressions are now counted for this ad, which stops onAdDisplayed from counting,
	 * and adds the count field from the second impression on.
	 */
	public final void onAdImpressionCount(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");

		shownFlags.put(adId, true);

		int count = (displayCounts.get(adId) != null ? displayCounts.get(adId) : 0) + 1;
		displayCounts.put(adId, count);

		int impressionCount = displayCounts.get(adId) != null ? displayCounts.get(adId) : 0;
		if (impressionCount > 1) {
			reportDisplayCount(data);
		}

		ensureElapsedTime(data);
		expandData(decodeString('\ud25a', 544, 13).intern(), data);
	}

	public final void onAdRetry(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");
		// Only reads the count; a retry never raises it.
		int impressionCount = displayCounts.get(adId) != null ? displayCounts.get(adId) : 0;
		if (impressionCount > 1) {
			reportDisplayCount(data);
		}

		ensureElapsedTime(data);
		expandData(decodeString('\0', 557, 13).intern(), data);
	}

	public final void onAdDisplayed(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");
		// Counted here only while no impression was counted for this ad
		if (shownFlags.get(adId) == null || !shownFlags.get(adId)) {
			int count = (displayCounts.get(adId) != null ? displayCounts.get(adId) : 0) + 1;
			displayCounts.put(adId, count);
		}

		int impressionCount = displayCounts.get(adId) != null ? displayCounts.get(adId) : 0;
		if (impressionCount > 1) {
			reportDisplayCount(data);
		}

		ensureElapsedTime(data);
		putAdvertiserId(data);
		expandData(decodeString('\0', 570, 15).intern(), data);
	}

	public final void onAdPreloaded(JSONObject data) {
		ensureElapsedTime(data);
		expandData(decodeString('\0', 585, 11).intern(), data);
	}

	public final void onAdLoadFailed(JSONObject data) {
		expandData(decodeString('\udab0', 596, 12).intern(), data);
	}

	public final void onAdSkipped(JSONObject data) {
		expandData(decodeString('\0', 608, 9).intern(), data);
	}

	public final void onAdClicked(JSONObject data) {
		expandData(decodeString('\0', 617, 13).intern(), data);
	}

	public final void onAdLeftApp(JSONObject data) {
		ensureAdId(data);

		expandData(decodeString('\0', 630, 11).intern(), data);
	}

	public final void onAdMuted(JSONObject data) {
		expandData(decodeString('\u5551', 641, 10).intern(), data);
	}

	public final void onAdUnfilled(JSONObject data) {
		expandData(decodeString('\0', 651, 11).intern(), data);
	}

	public final void onAdTimedOut(JSONObject data) {
		expandData(decodeString('\u501c', 662, 11).intern(), data);
	}

	public final void onAdCached(JSONObject data) {
		expandData(decodeString('\u4ded', 673, 11).intern(), data);
	}

	public final void onAdPlayed(JSONObject data) {
		expandData(decodeString('\udad1', 684, 10).intern(), data);
	}

	public final void onAdStopped(JSONObject data) {
		expandData(decodeString('\uefaf', 694, 11).intern(), data);
	}

	public final void onAdResumed(JSONObject data) {
		expandData(decodeString('\u9df0', 705, 15).intern(), data);
	}

	public final void onAdExpired(JSONObject data) {
		expandData(decodeString('\u7e6f', 720, 13).intern(), data);
	}

	// The phases a connector sends (AbstractAdBridge.sendEvent), each fired under its type's name.
	public final void reportOpenStart() {
		// The only phase that starts from a new empty object instead of caller data.
		expandData(AdEventTypes.EVENT_ADS_OPEN_START, new JSONObject());
	}

	public final void reportOpenEndSuccess(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_END_SUCCESS, data);
	}

	public final void reportOpenEndFailTimeout(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_END_FAIL_TIMEOUT, data);
	}

	public final void reportOpenEndFailError(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_END_FAIL_ERROR, data);
	}

	public final void reportOpenPresent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_PRESENT, data);
	}

	public final void reportOpenAbsent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_ABSENT, data);
	}

	public final void reportOpenDetectionDismissed(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_OPEN_DETECTION_DISMISSED, data);
	}

	public final void reportCloseStart(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_START, data);
	}

	public final void reportCloseEndSuccess(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_END_SUCCESS, data);
	}

	public final void reportCloseEndFailTimeout(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_END_FAIL_TIMEOUT, data);
	}

	public final void reportCloseEndFailError(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_END_FAIL_ERROR, data);
	}

	public final void reportCloseEndOther(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_END_OTHER, data);
	}

	public final void reportClosePresent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_PRESENT, data);
	}

	public final void reportCloseAbsent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_ABSENT, data);
	}

	public final void reportCloseDetectionDismissed(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLOSE_DETECTION_DISMISSED, data);
	}

	public final void reportDisplayStartSuccess(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_SUCCESS, data);
	}

	public final void reportDisplayStartFailRestricted(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_FAIL_RESTRICTED, data);
	}

	public final void reportDisplayStartFailError(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_FAIL_ERROR, data);
	}

	public final void reportDisplayStartPresent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_PRESENT, data);
	}

	public final void reportDisplayStartAbsent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_ABSENT, data);
	}

	public final void reportDisplayStartDetectionDismissed(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_DISPLAY_START_DETECTION_DISMISSED, data);
	}

	public final void reportClickWarningPresent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_WARNING_PRESENT, data);
	}

	public final void reportClickStart(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_START, data);
	}

	public final void reportClickWarningAbsent(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_WARNING_ABSENT, data);
	}

	public final void reportClickWarningCanceled(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_WARNING_CANCELED, data);
	}

	public final void reportClickBypassWarning(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_BYPASS_WARNING, data);
	}

	public final void reportClickAllow(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_ALLOW, data);
	}

	public final void reportClickDisallow(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_DISALLOW, data);
	}

	public final void reportClickProvided(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_PROVIDED, data);
	}

	public final void reportClickDetected(JSONObject data) {
		expandData(AdEventTypes.EVENT_ADS_CLICK_DETECTED, data);
	}

	/**
	 * Writes the current display count of the ad, 0 if none is stored, into data under a fixed
	 * key.
	 */
	private void reportDisplayCount(JSONObject data) {
		String adId = data.optString(JsonKeys.AD_ID, "");
		try {
			String key = decodeString('\u6a8a', 756, 7).intern();
			int impressionCount = displayCounts.get(adId) != null ? displayCounts.get(adId) : 0;
			data.put(key, impressionCount);
		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 763, 30).intern() + e.getLocalizedMessage());
		}
	}

	/**
	 * Keeps an existing elapsed time and skips inline types. Example: a session started at 100 000
	 * and a timestamp of 103 500 give 3 500; with no timestamp, now is used.
	 */
	private void ensureElapsedTime(JSONObject data) {
		try {
			if (data.has(JsonKeys.ELAPSED_TIME)) return;

			// getInt throws when the ad type is missing; that case is logged and no field is
			// added.
			Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
			boolean isCtr = (type == Advertising.AdType.BANNER ||
					type == Advertising.AdType.NATIVE ||
					type == Advertising.AdType.NATIVE_HTML ||
					type == Advertising.AdType.EXTERNAL);

			// The elapsed time is only tracked for full screen ads
			if (isCtr) return;

			data.put(JsonKeys.ELAPSED_TIME, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - sessionStartTime);
		} catch (JSONException e) {
			LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(), decodeString('\0', 793, 13).intern() + JsonKeys.ELAPSED_TIME
					+ decodeString('\0', 806, 10).intern() + e.getLocalizedMessage());
		}
	}

	/**
	 * Every event passes through here, so the stale check runs first; data is posted by reference,
	 * so changes made to it before the handler runs are seen by the listeners.
	 */
	public final void expandData(final String eventName, final JSONObject data) {
		refreshIfStale();

		if (data.optString(JsonKeys.AD_ID, "").equals("")) {
			data.remove(JsonKeys.AD_ID);
		}

		// The reportable flag only guides this class and is stripped before listeners see the
		// data.
		data.optBoolean(JsonKeys.REPORTABLE, false);
		data.remove(JsonKeys.REPORTABLE);

		// The listeners run later on the handler's thread, never inside the calling method.
		handler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				fireEvent(eventName, data);
			}
		});
	}

	/**
	 * Re-fires every stored AdStore entry through expandData once the interval has passed.
	 */
	private void refreshIfStale() {
		if (System.currentTimeMillis() - lastRefreshTime > refreshIntervalMs) {
			// Set before the asynchronous fetch, so the expandData calls made from the callback,
			// and any overlapping calls, find the data fresh and do not fetch again.
			lastRefreshTime = System.currentTimeMillis();
			adStore.getAll(new AdStore.ResultCallback() {
				@Override
				public void onResult(Map<String, JSONObject> map) {
					for (final JSONObject data : map.values()) {
						expandData(decodeRefreshEventName("").intern(), data);
					}
				}
			});
		}
	}

	// Each char is xored with the table entry, its index times the cipher key and the given key
	private static String decodeString(char key, int offset, int length) {
		// offset and length pick a slice of the shared 816-char table; i * cipherKey is computed
		// as a long and the cast keeps its low 16 bits.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (cipherTable[offset + i] ^ i * cipherKey ^ key);
		}
		return new String(chars);
	}

	// The first char of the encoded text is the seed for the rest
	private static String decodeRefreshEventName(String encoded) {
		if (encoded.length() < 1) return "";
		char[] encodedChars = encoded.toCharArray();
		char seed = encodedChars[0];
		// The output is one char shorter than the input because the seed char is consumed.
		char[] decoded = new char[encodedChars.length - 1];
		for (int i = 1; i < encodedChars.length; i++) {
			decoded[i - 1] = (char) (encodedChars[i] ^ i * seed ^ REFRESH_EVENT_KEY);
		}
		return new String(decoded);
	}

	// The first char of the encoded text is the seed for the rest
	private static String decodeDelayedEventName(String encoded) {
		if (encoded.length() < 1) return "";
		char[] encodedChars = encoded.toCharArray();
		char seed = encodedChars[0];
		// Same scheme as decodeRefreshEventName, with the other key.
		char[] decoded = new char[encodedChars.length - 1];
		for (int i = 1; i < encodedChars.length; i++) {
			decoded[i - 1] = (char) (encodedChars[i] ^ i * seed ^ DELAYED_EVENT_KEY);
		}
		return new String(decoded);
	}

	static void loadCipherTable() {
		try {
			char[] table = new char[816];
			// The CharBuffer view reads two bytes per char, so 1632 bytes fill exactly the 816
			// chars.
			ByteBuffer.wrap(new byte[1632]).asCharBuffer().get(table, 0, 816);
			cipherTable = table;
			cipherKey = -1428705068457069794L;
		} catch (Throwable thrown) {
			// rethrowUnchecked always throws, so this throw statement is never reached; it exists
			// only to satisfy the compiler.
			throw rethrowUnchecked(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
