/*
 * An abstract facade that the app calls. getInstance() hands back the object held by
 * TracebackImpl, and every operation here is abstract, so that implementation does all the work.
 * Setup goes through one of four initialize overloads, taking an Application or an Activity, each
 * with or without a DralatecConfig.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.internal.TracebackImpl;

import java.util.List;

/** The SDK's entry point for the app: {@link #getInstance()} gives the single instance, which initialize(...) starts. */
public abstract class DralatecTraceback {

    /** The single instance of the SDK. */
    public static DralatecTraceback getInstance() {
        // This delegates to TracebackImpl, which owns the instance; this class holds no static
        // state of its own.
        return TracebackImpl.getInstance();
    }

    public abstract void initialize(Application application, String appKey);

    public abstract void initialize(Application application, String appKey, DralatecConfig config);

    public abstract void initialize(Activity activity, String appKey);

    public abstract void initialize(Activity activity, String appKey, DralatecConfig config);

    public abstract void shutdown();

    public abstract void setUserConsent(boolean isUserConsentGiven);

    public abstract void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback);

    public abstract void changeUserId(String newUserId);

    public abstract void addExtraUserId(String extraUid);

    public abstract void setAdListener(AdListener listener);

    public abstract void overrideCountryCode(String countryCode);

    public abstract void addTags(List<String> tags);

    public abstract void removeTags(List<String> tags);

    public abstract void onInAppPurchaseCompleted(String productId, double priceAmountMicros, String currencyCode);

    /**
     * The three cross-promotion calls share one shape: an ad id of any type, its AdType and a
     * package name.
     */
    public abstract void onCrossPromotionAdDisplayed(Object id, Advertising.AdType adType, String pkgName);

    public abstract void onCrossPromotionAdClicked(Object id, Advertising.AdType adType, String pkgName);

    public abstract void onCrossPromotionAdClosed(Object id, Advertising.AdType adType, String pkgName);
}
