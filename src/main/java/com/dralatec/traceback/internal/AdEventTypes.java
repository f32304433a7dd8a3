/*
 * Holds only string constants, in four groups by phase: open, close, display start and click. Each
 * value is its constant's name lower-cased without the EVENT_ prefix, so EVENT_ADS_CLOSE_START is
 * "ads_close_start". Changing a value changes the name the fired event carries, not just an
 * internal code.
 */
package com.dralatec.traceback.internal;

/**
 * The ad phases a connector sends through AbstractAdBridge.sendEvent; each is also the name of the event
 * the ad-event sender fires for it.
 */
public final class AdEventTypes {
    /**
     * Open phase: a start, then one of three end outcomes (success, timeout, error), then the
     * present, absent or detection-dismissed results.
     */
    public static final String EVENT_ADS_OPEN_START = "ads_open_start";
    public static final String EVENT_ADS_OPEN_END_SUCCESS = "ads_open_end_success";
    public static final String EVENT_ADS_OPEN_END_FAIL_TIMEOUT = "ads_open_end_fail_timeout";
    public static final String EVENT_ADS_OPEN_END_FAIL_ERROR = "ads_open_end_fail_error";
    public static final String EVENT_ADS_OPEN_PRESENT = "ads_open_present";
    public static final String EVENT_ADS_OPEN_ABSENT = "ads_open_absent";
    public static final String EVENT_ADS_OPEN_DETECTION_DISMISSED = "ads_open_detection_dismissed";
    /**
     * The close phase follows the open phase but has a fourth end outcome, END_OTHER, for endings
     * that are neither success, timeout nor error.
     */
    public static final String EVENT_ADS_CLOSE_START = "ads_close_start";
    public static final String EVENT_ADS_CLOSE_END_SUCCESS = "ads_close_end_success";
    public static final String EVENT_ADS_CLOSE_END_FAIL_TIMEOUT = "ads_close_end_fail_timeout";
    public static final String EVENT_ADS_CLOSE_END_FAIL_ERROR = "ads_close_end_fail_error";
    public static final String EVENT_ADS_CLOSE_END_OTHER = "ads_close_end_other";
    public static final String EVENT_ADS_CLOSE_PRESENT = "ads_close_present";
    public static final String EVENT_ADS_CLOSE_ABSENT = "ads_close_absent";
    public static final String EVENT_ADS_CLOSE_DETECTION_DISMISSED = "ads_close_detection_dismissed";
    /**
     * Display-start outcomes are success, restricted or error, followed by the same present,
     * absent and detection-dismissed trio as open and close.
     */
    public static final String EVENT_ADS_DISPLAY_START_SUCCESS = "ads_display_start_success";
    public static final String EVENT_ADS_DISPLAY_START_FAIL_RESTRICTED = "ads_display_start_fail_restricted";
    public static final String EVENT_ADS_DISPLAY_START_FAIL_ERROR = "ads_display_start_fail_error";
    public static final String EVENT_ADS_DISPLAY_START_PRESENT = "ads_display_start_present";
    public static final String EVENT_ADS_DISPLAY_START_ABSENT = "ads_display_start_absent";
    public static final String EVENT_ADS_DISPLAY_START_DETECTION_DISMISSED = "ads_display_start_detection_dismissed";
    /**
     * The click phase has no end outcomes; it carries warning, bypass, allow/disallow, provided
     * and detected names instead.
     */
    public static final String EVENT_ADS_CLICK_WARNING_PRESENT = "ads_click_warning_present";
    public static final String EVENT_ADS_CLICK_START = "ads_click_start";
    public static final String EVENT_ADS_CLICK_WARNING_ABSENT = "ads_click_warning_absent";
    public static final String EVENT_ADS_CLICK_WARNING_CANCELED = "ads_click_warning_canceled";
    public static final String EVENT_ADS_CLICK_BYPASS_WARNING = "ads_click_bypass_warning";
    public static final String EVENT_ADS_CLICK_ALLOW = "ads_click_allow";
    public static final String EVENT_ADS_CLICK_DISALLOW = "ads_click_disallow";
    public static final String EVENT_ADS_CLICK_PROVIDED = "ads_click_provided";
    public static final String EVENT_ADS_CLICK_DETECTED = "ads_click_detected";
}
