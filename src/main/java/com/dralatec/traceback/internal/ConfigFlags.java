package com.dralatec.traceback.internal;

/**
 * The user's values the SDK holds for its events and requests: the user id, whether it is the advertising id,
 * the user's consent and the country code the app overrides.
 */
public final class ConfigFlags {
    private boolean gaidFetched = false;
    private boolean consentGiven = false;
    private String userId = null;
    private String countryCode = null;

    public ConfigFlags() {
    }

    public synchronized void setGaidFetched(boolean fetched) {
        this.gaidFetched = fetched;
    }

    public synchronized void setConsentGiven(boolean given) {
        this.consentGiven = given;
    }

    public synchronized boolean isConsentGiven() {
        return consentGiven;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public synchronized String getCountryCode() {
        return countryCode;
    }
}
