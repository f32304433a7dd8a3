/*
 * An options object filled in by its Builder. The Builder's fields start at the defaults, each
 * setter overwrites one value and returns the same builder so calls can chain, and build() passes
 * the builder to the private constructor, which copies all six values. After that the config only
 * offers getters, and its fields are final.
 */
package com.dralatec.traceback;

/**
 * The options an app starts the SDK with. By default no user id is set (the advertising id is collected and used
 * instead), test mode is off, and versions are validated and attribution data sent.
 */
public final class DralatecConfig {
    private final String userId;
    private final boolean userIdSet;
    private final boolean testMode;
    private final boolean collectAdvertisingId;
    private final boolean validateVersions;
    private final boolean sendAttributionData;

    /**
     * The values are copied from the builder at this moment, so changing the builder afterwards
     * leaves this config as it is, and one builder can build several configs.
     */
    private DralatecConfig(Builder builder) {
        this.userId = builder.userId;
        this.userIdSet = builder.userIdSet;
        this.testMode = builder.testMode;
        this.collectAdvertisingId = builder.collectAdvertisingId;
        this.validateVersions = builder.validateVersions;
        this.sendAttributionData = builder.sendAttributionData;
    }

    /**
     * This separates "no id given" from "an id given": setUserId(null) makes this true while
     * getUserId() still returns null.
     */
    public boolean isUserIdSet() {
        return userIdSet;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isCollectAdvertisingId() {
        return collectAdvertisingId;
    }

    public boolean shouldValidateVersions() {
        return validateVersions;
    }

    public boolean shouldSendAttributionData() {
        return sendAttributionData;
    }

    /** Builds a {@link DralatecConfig}; a value not set keeps its default. */
    public static final class Builder {
        private String userId = null;
        private boolean userIdSet = false;
        private boolean testMode = false;
        private boolean collectAdvertisingId = true;
        private boolean validateVersions = true;
        private boolean sendAttributionData = true;

        public Builder() {
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            // The id counts as set whatever its value, including null, because the flag is raised
            // without looking at the argument.
            this.userIdSet = true;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setCollectAdvertisingId(boolean collectAdvertisingId) {
            this.collectAdvertisingId = collectAdvertisingId;
            return this;
        }

        public Builder setValidateVersions(boolean validateVersions) {
            this.validateVersions = validateVersions;
            return this;
        }

        public Builder setSendAttributionData(boolean sendAttributionData) {
            this.sendAttributionData = sendAttributionData;
            return this;
        }

        /**
         * Each call returns a new DralatecConfig, so two calls with the same settings give two
         * equal but distinct objects.
         */
        public DralatecConfig build() {
            return new DralatecConfig(this);
        }
    }
}
