package com.dralatec.traceback.internal;

/**
 * Keys of the ad, creative and event JSON the SDK builds and reads.
 */
public final class JsonKeys {
    // Ad event data (AdEventReporter, ForwardingAdListener)
    public static final String AD_ID = "ad_id";
    public static final String AD_TYPE = "ad_type";
    public static final String PLACEMENT = "placement";
    public static final String TIMESTAMP = "ts";
    public static final String ELAPSED_TIME = "elapsed";
    public static final String SKIP_SHOW = "skip_show";
    public static final String SKIP_DEDUP = "skip_dedup";
    public static final String DISPLAY_REPORTED = "display_reported";
    public static final String REPORTABLE = "reportable";
    public static final String HANDLED = "handled";
    public static final String URL = "url";
    public static final String STORE_URL = "store_url";
    public static final String FALLBACK_URL = "fallback_url";
    public static final String ADVERTISER_ID = "advertiser_id";
    public static final String ADVERTISER_ID_TYPE = "advertiser_id_type";
    public static final String ADVERTISER_ID_VALUE = "advertiser_id_value";
    public static final String VIEW_KEY = "view_key";

    // An event's own time, copied to the upload time when that is missing (SessionManager)
    public static final String TIMESTAMP_KEY = TIMESTAMP;

    // Creative info (CreativeInfoImpl)
    public static final String CREATIVE_TYPE = "creative_type";
    public static final String SOURCE_URLS = "source_urls";
    public static final String DEST_URL = "dest_url";
    public static final String DEST_URLS = "dest_urls";
    public static final String FINAL_URL = "final_url";
    public static final String FINAL_URLS = "final_urls";
    public static final String IMAGE_URLS = "image_urls";
    public static final String END_CARD_IMAGE_URLS = "end_card_image_urls";
    public static final String ICON_URLS = "icon_urls";
    public static final String VIDEO_URLS = "video_urls";

    // The known keys of TracebackUtils.removeKeys / copyKnownKeys / hasNonEmptyValue
    public static final String KEY_1 = "key_1";
    public static final String KEY_2 = "key_2";
    public static final String KEY_3 = "key_3";
    public static final String KEY_4 = "key_4";
    public static final String KEY_5 = "key_5";
    public static final String KEY_6 = "key_6";
    public static final String KEY_7 = "key_7";
    public static final String KEY_8 = "key_8";
    public static final String KEY_9 = "key_9";

    // The SDK's own entry, dropped from copies handed out (JsonUtils.copyJson / mergeInto)
    public static final String INTERNAL_KEY = "internal";
}
